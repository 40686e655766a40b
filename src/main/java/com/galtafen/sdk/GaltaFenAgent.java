/*
 * Drives an offers and popup SDK from a host Activity. The constructor validates and stores
 * identity values. start() registers a SharedPreferences listener, refreshes the three HTML caches
 * and launches a thread that fetches the remote configuration, which may then schedule periodic
 * reloads. Each content type is cached under its own preference key with a companion "_ts"
 * timestamp: preloadHtml fills it from a worker thread, resetCache removes it when stale, and the
 * listener reacts to a removal by preloading again. Worker threads are kept in one map keyed by
 * purpose, so each kind of load runs at most once at a time, and stop() interrupts them all.
 */
package com.galtafen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class GaltaFenAgent {

	/**
	 * Each constant binds a popup kind to the SharedPreferences key its HTML is cached under, plus
	 * a style string and a category number stored as given.
	 */
	public enum PopupType {

		APP_INSTALLs(GaltaFenConfig.PREFS_POPUP_APPS_CACHE, "mpopup", 4), VIDEOs(GaltaFenConfig.PREFS_POPUP_VIDEO_CACHE, "vpopup", 19);

		final String prefKey;
		final String style;
		final int focusCategory;

		PopupType(String key, String style, int focusCategory) {
			this.prefKey = key;
			this.style = style;
			this.focusCategory = focusCategory;
		}
	}

	private static final String SDK_VERSION = "Android-4.0.1";
	/**
	 * Static, so it is shared by every agent instance. extractItemId sets it when the item id
	 * carries a plugin prefix, and getSdkVersion prepends it to SDK_VERSION.
	 */
	private static String PLUGIN_VERSION_PREFIX = "";

	private static final String TAG = GaltaFenAgent.class.getSimpleName();
	private Activity activity;

	private String appId;
	private String secretKey;
	private String clientId, itemId, uuid, customParams;

	/**
	 * started makes start() and stop() idempotent and gates every public show or query call
	 * through verifyAgentStarted.
	 */
	private boolean verbose = true, started = false;
	/**
	 * Decides which cache entry showPopup opens and which count queryPopupCount asks for;
	 * setPopupContent changes it.
	 */
	private PopupType popupContent = PopupType.VIDEOs;

	/**
	 * Created without a Looper argument, so it binds to the thread running the constructor. That
	 * thread must have a Looper or construction throws, and count results are delivered on it.
	 */
	private Handler handler = new Handler(); // used to post messages to our
												// listener from the UI thread
												// in the correct order

	// Alternative flow to processing the offers within the sdk
	private WebView externalWebView;
	/**
	 * Created by scheduleReloads and cancelled by unscheduleReloads; both are synchronized on the
	 * agent.
	 */
	private Timer reloadsScheduler;
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

	// Concurrency
	private static final String CONFIG_THREAD_KEY = "CONFIG_THREAD_KEY";
	private static final String GET_POINTS_THREAD_KEY = "GET_POINTS_THREAD_KEY";
	/**
	 * Keys are CONFIG_THREAD_KEY, GET_POINTS_THREAD_KEY, the three cache preference keys and each
	 * cache key plus "_count". Starting a thread under an existing key replaces the entry.
	 */
	private ConcurrentHashMap<String, Thread> threads = new ConcurrentHashMap<String, Thread>();

	// App owner's event handler
	static GaltaFenEventListener eventListener;

	/**
	 * Main Constructor.<BR>
	 * Validates the mandatory values and stores them. Nothing is loaded until
	 * {@link #start()} is called.
	 * 
	 * @param activity
	 *            - on which the activated embedded WebView is running.
	 * @param appId
	 *            - that the app developer received from his/her galtaFen
	 *            administrator.
	 * @param secretKey
	 *            - the secret key of the app, used when querying points.
	 * @param clientId
	 *            - of the current logged in user. If null or empty, the device
	 *            id is used instead.
	 * @param itemId
	 *            - item id, optionally prefixed by a plugin version
	 *            ("PLUGIN=version;itemId").
	 * @param listener
	 *            - that will listen to the events happening in the SDK like in
	 *            which page the user is in(disabling back button while in
	 *            offers page) and offer opened/VC granted and etc.
	 */
	public GaltaFenAgent(Activity activity, String appId, String secretKey, String clientId, String itemId,
			GaltaFenEventListener listener) {
		// clientId and itemId may be null. An empty appId or secretKey is rejected the same way as
		// a null one.
		if (null == activity || null == appId || appId.length() == 0 || null == secretKey || secretKey.length() == 0
				|| null == listener) {
			throw new NullPointerException("Not all mandatory values passed");
		}
		this.activity = activity;
		this.appId = appId;
		this.secretKey = secretKey;
		// The device id doubles as the fallback clientId when none is given.
		this.uuid = GaltaFenUtils.getDeviceId(activity);
		this.clientId = clientId != null && clientId.length() > 0 ? clientId : uuid;
		this.itemId = extractItemId(itemId);
		// The listener field is static, so constructing a second agent replaces the listener that
		// every agent and every package class reads.
		eventListener = listener;
	}

	public void start() {

		if (started)
			return;
		if (verbose)
			Log.v(TAG, "Starting the agent..");
		started = true;
		// Registered before the cache resets, so a stale entry that resetCache removes is seen as
		// null by the listener and reloaded.
		registerPrefsListener();

		// Ensure we are working with latest content
		resetCache(GaltaFenConfig.PREFS_OFFERS_CACHE);
		resetCache(GaltaFenConfig.PREFS_POPUP_APPS_CACHE);
		// Each call either starts a preload for a missing entry, keeps a fresh entry, or removes a
		// stale one so the listener reloads it.
		resetCache(GaltaFenConfig.PREFS_POPUP_VIDEO_CACHE);

		// Load configuration from a server-side remote location.
		// This flow also initiates the scheduled background reloads of the
		// offers
		startRemoteConfigLoading();

		// Runs on the caller's thread right away, before the configuration thread has finished.
		eventListener.onStarted();
	}

	public void stop() {
		if (!started)
			return;
		if (verbose)
			Log.v(TAG, "Stopping the agent..");
		started = false;

		// Remove any possible listeners
		unregisterPrefsListener();
		// The preference listener is removed first, so cache removals during shutdown no longer
		// start new preloads.
		unscheduleReloads();

		// We'd like to cancel all threads that run right now
		for (Thread t : threads.values()) {
			if (t.isAlive()) {
				if (verbose)
					Log.v(TAG, "stopping thread-id" + t.getId());
				// Trigger InterruptedException to exit gracefully
				t.interrupt();
			}
		}
		// After clearing, isThreadStarted finds no entries, so a later start() can launch new
		// loads even while an interrupted thread is still finishing.
		threads.clear();
		if (verbose)
			Log.v(TAG, "..Done");
		eventListener.onStopped();
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Ids without the "PLUGIN=" prefix, and null, pass through unchanged. With
	 * "PLUGIN=2_0_0-a;pkg", the separator is at index 14, the shared prefix becomes "2_0_0-a-" and
	 * the method returns "pkg".
	 */
	private String extractItemId(String in) {
		String ret = in;
		if (ret != null && ret.startsWith("PLUGIN=")) {
			// The most common Item ID passed to the SDK by plugins is looking
			// like this:
			// PLUGIN=2_0_0-a;some_app_package_id
			// So we'll strip it to 'some_app_package_id'

			int idStartPosition = "PLUGIN=".length();
			int separatorPos = in.indexOf(";");

			PLUGIN_VERSION_PREFIX = in.substring(idStartPosition, separatorPos) + "-";
			ret = in.substring(separatorPos + 1);
			// "PLUGIN=2_0_0-a;" leaves an empty remainder, which becomes null.
			ret = ret.length() > 0 ? ret : null;
		}
		return ret;
	}

	/**
	 * This method executes the retrieval of the remote configuration which
	 * includes a collection of important values the sdk will use in the version
	 * that is currently running. Behind the scene it downloads a JSON
	 * containing a set of values.
	 */
	private void startRemoteConfigLoading() {

		// At most one configuration fetch runs at a time. Periodic reloads are only ever scheduled
		// from inside this thread.
		if (isThreadStarted(CONFIG_THREAD_KEY)) {
			return;
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The placeholders are filled, in order, with app id, client id, uuid and the
					// SDK version string, inserted as given.
					String url = String.format(GaltaFenConfig.CONFIG_URL, appId, clientId, uuid, getSdkVersion());
					String jsonText = GaltaFenUtils.executeHttpGet(activity, url, verbose, true);

					if (verbose)
						Log.v(TAG, "Configuration: " + jsonText);

					// Parse response to JSON
					JSONObject jsonObject = (JSONObject) new JSONTokener(jsonText).nextValue();

					// Load to cache w/o notifying listeners(since no listeners
					// are
					// attached yet)
					GaltaFenConfig.fromJson(jsonObject);

					if (verbose)
						Log.v(TAG, "Remote configuration successfully read and parsed");
				} catch (Exception e) {
					if (verbose)
						Log.e(TAG, "Remote configuration couldn't be processed: " + e.toString());
				}

				// Proceed to background loads
				int interval = GaltaFenConfig.RELOAD_INTERVAL.get();
				if (0 != interval) {
					scheduleReloads(interval);
				}
			}
		});
		threads.put(CONFIG_THREAD_KEY, t);
		t.start();
	}

	/**
	 * stop() interrupts this configuration thread, which is why the interrupted flag is checked
	 * alongside started.
	 */
	private synchronized void scheduleReloads(int interval) {
		// Not after stop(), which may have run while the configuration loaded
		if (!started || Thread.currentThread().isInterrupted())
			return;
		if (verbose)
			Log.v(TAG, "Interval for background reloads: " + interval + " ms");
		reloadsScheduler = new Timer();
		// With an interval of 60000, the first run is 60 s after scheduling and then every 60 s,
		// on the Timer's own thread. Each run skips any content type whose preload thread is still
		// alive.
		reloadsScheduler.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				startPreload(GaltaFenConfig.PREFS_OFFERS_CACHE);
				startPreload(GaltaFenConfig.PREFS_POPUP_APPS_CACHE);
				startPreload(GaltaFenConfig.PREFS_POPUP_VIDEO_CACHE);
			}
		}, interval, interval);
	}

	private synchronized void unscheduleReloads() {
		if (null != reloadsScheduler) {
			reloadsScheduler.cancel();
			reloadsScheduler.purge();
		}
	}

	private void startPreload(String contentType) {
		// The URL is built at call time, so scheduled reloads pick up the current customParams.
		preloadHtml(urlOf(contentType), contentType);
	}

	// given pref key (offers, video, apps) return relevant url
	private String urlOf(String contentType) {
		String url;
		if (contentType.equals(GaltaFenConfig.PREFS_OFFERS_CACHE)) {
			url = GaltaFenUtils.generateOffersUrl(activity, appId, clientId, itemId, uuid, customParams);
		} else if (contentType.equals(GaltaFenConfig.PREFS_POPUP_VIDEO_CACHE)) {
			url = GaltaFenUtils.generatePopupOfferUrl(activity, appId, clientId, itemId, uuid, customParams,
					PopupType.VIDEOs);
		} else if (contentType.equals(GaltaFenConfig.PREFS_POPUP_APPS_CACHE)) {
			url = GaltaFenUtils.generatePopupOfferUrl(activity, appId, clientId, itemId, uuid, customParams,
					PopupType.APP_INSTALLs);
		} else {
			throw new RuntimeException("Internal error in urlOf(" + contentType + ")");
		}
		return url;
	}

	public void setVerbose(boolean value) {
		verbose = value;
	}

	/**
	 * Affects every URL built after this call, including scheduled reloads and count requests.
	 */
	public void setCustomParams(String customParams) {
		this.customParams = customParams;
	}

	/**
	 * Returns false only when onError returned true. If onError returns false, a RuntimeException
	 * is thrown instead, so callers either stop quietly or see an exception.
	 */
	private boolean verifyAgentStarted() {
		boolean isOk = false;
		if (started) {
			isOk = true;
		} else {
			if (!eventListener.onError(GaltaFenEventListener.Error.API_ERROR_AGENT_NOT_STARTED))
				throw new RuntimeException(GaltaFenEventListener.Error.API_ERROR_AGENT_NOT_STARTED.toString());
		}

		return isOk;
	}

	public void setWebView(final WebView webView, final WebViewClient webViewClient, final ProgressBar progressBar) {
		if (null == webView) {
			throw new NullPointerException("Not all mandatory values passed");
		}
		// Once set, showOffers loads into this view instead of launching OffersActivity.
		externalWebView = webView;
		GaltaFenWebViewTweak.tweak(webView, webViewClient, progressBar, null, verbose, true);
	}

	/**
	 * Shows an intent with OffersActivity that will fetch either (a) the
	 * preloaded data or (b) if that data isn't ready yet - it will attempt to
	 * fetch it for the first time in realtime. If an external webView was set,
	 * the offers are loaded into it instead.
	 */
	public void showOffers() {
		if (!verifyAgentStarted())
			return;

		// Only the activity path checks connectivity and refreshes the cache.
		if (externalWebView == null) {
			if (!GaltaFenUtils.checkInternetAccess(activity)) {
				eventListener.onError(GaltaFenEventListener.Error.API_ERROR_NO_INTERNET_CONNECTION);
				return;
			}

			// Drop the cached offers if they are stale, or start loading
			// them if they are missing
			resetCache(GaltaFenConfig.PREFS_OFFERS_CACHE);

			// Create an Intent to show the activity
			Intent offersIntent = new Intent(activity, OffersActivity.class);
			// With NO_HISTORY, the offers activity is not kept in the back stack once the user
			// leaves it.
			offersIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			offersIntent.putExtra(GaltaFenConfig.EXTRA_VERBOSE, verbose);

			activity.startActivity(offersIntent);
		} else {
			// Must be on UI thread
			externalWebView.loadUrl(GaltaFenUtils.generateOffersUrl(activity, appId, clientId, itemId, uuid,
					customParams));
		}
	}

	public void showPopup() {
		// Delegates with no margins, which the popup receives as a null extra.
		showPopup(null);
	}

	/**
	 * Opens the popup activity with the currently selected popup content.
	 * 
	 * @param suggestedMargins
	 *            - optional margins passed on to the popup, may be null.
	 */
	public void showPopup(Rect suggestedMargins) {
		if (!verifyAgentStarted())
			return;

		if (!GaltaFenUtils.checkInternetAccess(activity)) {
			eventListener.onError(GaltaFenEventListener.Error.API_ERROR_NO_INTERNET_CONNECTION);
			return;
		}

		// Drop the cached popup content if it is stale, or start loading it
		// if it is missing
		resetCache(popupContent.prefKey);

		if (verbose)
			Log.v(TAG, "Suggested Margins: " + (null != suggestedMargins ? suggestedMargins.toString() : "N/A"));

		// Start popup activity
		Intent popupIntent = new Intent(activity, PopupActivity.class);
		popupIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		// Tells PopupActivity which cache entry to read, and so which popup type to show.
		popupIntent.putExtra(GaltaFenConfig.EXTRA_PREF_KEY, popupContent.prefKey);
		popupIntent.putExtra(GaltaFenConfig.EXTRA_MARGINS, suggestedMargins);
		popupIntent.putExtra(GaltaFenConfig.EXTRA_VERBOSE, verbose);

		activity.startActivity(popupIntent);
	}

	public void setPopupContent(GaltaFenAgent.PopupType type) {
		this.popupContent = type;
	}

	/**
	 * Retrieve current points balance
	 */
	public void queryPoints() {
		// The duplicate check runs before the started check, so a call made while a points query
		// is still alive is ignored silently.
		if (isThreadStarted(GET_POINTS_THREAD_KEY)) {
			return;
		}

		if (!verifyAgentStarted())
			return;

		if (!GaltaFenUtils.checkInternetAccess(activity)) {
			eventListener.onError(GaltaFenEventListener.Error.API_ERROR_NO_INTERNET_CONNECTION);
			return;
		}

		// PointsGetter receives the listener and the Handler and runs as its own thread.
		PointsGetter t = new PointsGetter(clientId, appId, secretKey, customParams, uuid, verbose, activity,
				eventListener, handler);

		threads.put(GET_POINTS_THREAD_KEY, t);
		t.start();
	}

	/**
	 * Has a side effect: an entry whose thread has finished is removed, so the key can be reused.
	 * A missing key returns false.
	 */
	private boolean isThreadStarted(String key) {
		Thread t = threads.get(key);
		if (t != null) {
			if (t.isAlive()) {
				return true;
			}
			threads.remove(key);
		}
		return false;
	}

	/**
	 * The default CACHE_INVALIDITY is 300000 ms. An entry written 400000 ms ago is removed, while
	 * one exactly 300000 ms old is kept. A missing timestamp reads as 0, so its age is the whole
	 * epoch time and the entry counts as stale.
	 */
	private void resetCache(String prefKey) {
		SharedPreferences prefs = activity.getSharedPreferences(GaltaFenConfig.PREFS_FILE.get(), Context.MODE_PRIVATE);
		String data = prefs.getString(prefKey, null);

		// Not loaded yet? get it
		if (data == null) {
			startPreload(prefKey);
			return;
		}

		long age = System.currentTimeMillis() - prefs.getLong(prefKey + "_ts", 0L);
		boolean obsolete = (age > GaltaFenConfig.CACHE_INVALIDITY.get());
		if (obsolete) {
			if (verbose)
				Log.v(TAG, "Invalidating " + prefKey);
		} else if (verbose)
			Log.v(TAG, "Using previously cached content for " + prefKey);

		// Reset cache if too old
		if (obsolete)
			prefs.edit().remove(prefKey).commit();

	}

	/**
	 * Pre-fetch the offers/popup html to avoid loading time when the user is
	 * ready to view it.
	 * 
	 * @param url
	 *            - URL address of offers or popup HTML.
	 * @param prefKey
	 *            - the name of the cached parameter. One of
	 *            GaltaFenConfig.PREFS_OFFERS_CACHE,
	 *            GaltaFenConfig.PREFS_POPUP_APPS_CACHE or
	 *            GaltaFenConfig.PREFS_POPUP_VIDEO_CACHE.
	 */
	private void preloadHtml(final String url, final String prefKey) {
		// At most one preload per content type runs at a time, keyed by the preference key itself.
		if (isThreadStarted(prefKey)) {
			return;
		}

		if (verbose)
			Log.v(TAG, "Preloading " + prefKey + " from " + url);

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// If this fails, the exception leaves any existing cache entry untouched.
					String html = GaltaFenUtils.executeHttpGet(activity, url, verbose, true);

					if (verbose)
						Log.v(TAG, "Successfully preloaded " + prefKey);

					// Pre-loading was successful --> Load content to shared
					// preferences
					SharedPreferences prefs = activity.getSharedPreferences(GaltaFenConfig.PREFS_FILE.get(),
							Context.MODE_PRIVATE);

					// The HTML and its timestamp are committed together, so resetCache always
					// measures the age of the content actually stored. The listener sees a
					// non-null value here and does nothing.
					prefs.edit().putString(prefKey, html).putLong(prefKey + "_ts", System.currentTimeMillis()).commit();
				} catch (Exception e) {
					if (verbose)
						Log.e(TAG, "Network error: " + e.toString());
				}
			}
		});

		threads.put(prefKey, t);
		t.start();
	}

	private void registerPrefsListener() {
		// The instance is created once and kept in a field so that stop() can unregister the same
		// object.
		if (prefsListener == null) {
			prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
					// on-demand load
					if (key.equals(GaltaFenConfig.PREFS_OFFERS_CACHE)
							|| key.equals(GaltaFenConfig.PREFS_POPUP_APPS_CACHE)
							|| key.equals(GaltaFenConfig.PREFS_POPUP_VIDEO_CACHE)) {
						String offers = sharedPrefs.getString(key, null);
						// Only a removed entry triggers a load, so writes made by preloadHtml do
						// not start new preloads.
						if (offers == null) {
							startPreload(key);
						}
					}
				}
			};
		}
		SharedPreferences prefs = activity.getSharedPreferences(GaltaFenConfig.PREFS_FILE.get(), Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}

	private void unregisterPrefsListener() {
		SharedPreferences prefs = activity.getSharedPreferences(GaltaFenConfig.PREFS_FILE.get(), Context.MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
	}

	public static String getSdkVersion() {
		// Returns "Android-4.0.1" normally, or "2_0_0-a-Android-4.0.1" after a "PLUGIN=2_0_0-a;…"
		// item id.
		return PLUGIN_VERSION_PREFIX + SDK_VERSION;
	}

	public String getAppId() {
		return appId;
	}

	public String getClientId() {
		return clientId;
	}

	public String getItemId() {
		return itemId;
	}

	public String getUuid() {
		return uuid;
	}

	public String getCustomParams() {
		return customParams;
	}
	
	/**
	 * Mirrors urlOf but builds count URLs, and likewise throws for any key other than the three
	 * cache keys.
	 */
	private String countURLOf(String contentType) {
		String url;
		if (contentType.equals(GaltaFenConfig.PREFS_OFFERS_CACHE)) {
			url = GaltaFenUtils.generateOffersCountUrl(activity, appId, clientId, itemId, uuid, customParams);
		} else if (contentType.equals(GaltaFenConfig.PREFS_POPUP_VIDEO_CACHE)) {
			url = GaltaFenUtils.generatePopupCountUrl(activity, appId, clientId, itemId, uuid, customParams,
					PopupType.VIDEOs);
		} else if (contentType.equals(GaltaFenConfig.PREFS_POPUP_APPS_CACHE)) {
			url = GaltaFenUtils.generatePopupCountUrl(activity, appId, clientId, itemId, uuid, customParams,
					PopupType.APP_INSTALLs);
		} else {
			throw new RuntimeException("Internal error in countURLOf(" + contentType + ")");
		}
		return url;
	}
	
	public void queryOffersCount() {
		requestCount(GaltaFenConfig.PREFS_OFFERS_CACHE);
	}
	
	public void queryPopupCount() {
		// Maps the selected popup type to its cache key. That key names the count thread and picks
		// the listener callback.
		String prefKey = null;
		
		if (popupContent == PopupType.APP_INSTALLs) {
			prefKey = GaltaFenConfig.PREFS_POPUP_APPS_CACHE;
		} else if (popupContent == PopupType.VIDEOs) {
			prefKey = GaltaFenConfig.PREFS_POPUP_VIDEO_CACHE;
		} else {
			throw new RuntimeException("Internal error in queryPopupCount(" + popupContent + ")");
		}
		
		requestCount(prefKey);
	}

	private void requestCount(final String prefKey) {		
		
		// The "_count" suffix keeps count threads separate from preload threads for the same
		// content type, so both can run together.
		if (isThreadStarted(prefKey + "_count")) {
			return;
		}
		
		if (!verifyAgentStarted())
			return;

		if ( !GaltaFenUtils.checkInternetAccess(activity) ) {
			eventListener.onError(GaltaFenEventListener.Error.API_ERROR_NO_INTERNET_CONNECTION);
			return;
		}
		
		final String countURL = countURLOf(prefKey);
		
		if (verbose)
			Log.v(TAG, "Counting..." + countURL);

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String netType = GaltaFenUtils.getNetworkType(activity);
				// The connectivity check is repeated on the worker thread. Unlike the other
				// outcomes, this onError call is not posted and runs on the worker thread, where a
				// false return throws.
				if ("None".equals(netType)) {
					if (!eventListener.onError(GaltaFenEventListener.Error.API_ERROR_NO_INTERNET_CONNECTION))
						throw new RuntimeException("API_ERROR_SERVER");
					return;
				}
				
				try {
					String response = GaltaFenUtils.executeHttpGet(activity, countURL, verbose, false);
					
					JSONObject jsonResponse = (JSONObject) new JSONTokener(response).nextValue();
					// Parse response
					if (verbose) {
						Log.v(TAG, "Counted: " + prefKey);
					}
					// A missing or non-integer "count" throws JSONException, which is caught below
					// and reported as API_ERROR_SERVER.
					final int count = jsonResponse.getInt("count");
					// Posted to the Handler so the count callback runs on the thread that
					// constructed the agent.
					handler.post(new Runnable() {
						@Override
						public void run() {
							notifyCountByType(prefKey, count);
						}
					});
				} catch (Exception e) {
					if (verbose)
						Log.e(TAG, "Network error: " + e.toString());
					
					// Errors are posted the same way. If onError returns false, the exception is
					// thrown on the Handler's thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!eventListener.onError(GaltaFenEventListener.Error.API_ERROR_SERVER)) throw new RuntimeException(GaltaFenEventListener.Error.API_ERROR_SERVER.toString());	
						}
					});
				}
			}
		});
		threads.put(prefKey + "_count", t);
		t.start();
	}
	
	/**
	 * The comparison ignores case. An unrecognised key produces no callback.
	 */
	private void notifyCountByType(String prefKey, int count) {
		if (prefKey.equalsIgnoreCase(GaltaFenConfig.PREFS_OFFERS_CACHE)) {
			eventListener.onOffersCount(count);
		} else if (prefKey.equalsIgnoreCase(GaltaFenConfig.PREFS_POPUP_APPS_CACHE)) {
			eventListener.onPopupCount(count, PopupType.APP_INSTALLs);
		} else if (prefKey.equalsIgnoreCase(GaltaFenConfig.PREFS_POPUP_VIDEO_CACHE)) {
			eventListener.onPopupCount(count, PopupType.VIDEOs);
		}
	}
}
