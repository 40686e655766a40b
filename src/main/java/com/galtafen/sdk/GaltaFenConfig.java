/*
 * Holds SDK-wide settings as static fields. The atomic fields start with built-in defaults and can
 * be overwritten by fromJson, which runs on the agent's configuration thread. The final constants
 * name intent extras and SharedPreferences keys. Readers call get() at each use, so they see
 * whatever value is in effect at that moment.
 */
package com.galtafen.sdk;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains constant values used by various classes. Some values can be
 * overridden by the remote configuration via {@link #fromJson(JSONObject)}.
 * 
 */
/* package */final class GaltaFenConfig {

	/* externally modifiable section */
	/* package */static AtomicReference<String> GET_POINTS_URL = new AtomicReference<String>(
			"http://manage.galtafen.com/MobileAPI/GetPointsApi");
	/* package */static AtomicReference<String> OFFERS_URL_PREFIX = new AtomicReference<String>(
			"http://offers.galtafen.com/show?");
	/* package */static AtomicReference<String> BASE_URL = new AtomicReference<String>("http://offers.galtafen.com/");
	/* package */static AtomicReference<Pattern> INTERNAL_URL_PATTERN = new AtomicReference<Pattern>(
			Pattern.compile("http[:/\\w]{4,15}\\.tokenads\\.com/\\S+"));
	/* package */static AtomicReference<Pattern> INTERNAL_COMMAND_PATTERN = new AtomicReference<Pattern>(
			Pattern.compile("https?://\\$([\\w]+)/?"));
	/* package */static AtomicReference<String> PREFS_FILE = new AtomicReference<String>("galtafen.xml");
	/* package */static AtomicInteger CACHE_INVALIDITY = new AtomicInteger(5 * 60 * 1000); // ms.
	/* package */static AtomicInteger RELOAD_INTERVAL = new AtomicInteger(0); // ms

	/* others */
	/* package */static final String CONFIG_URL = "http://mobile.galtafen.com/config?app_id=%s&client_id=%s&uuid=%s&sdk=%s&UA=2";
	/* package */static final String LOG_TAG = "GaltaFen";
	/* package */static final String EXTRA_VERBOSE = "verbose";
	/* package */static final String EXTRA_PREF_KEY = "prefKey";
	/* package */static final String EXTRA_MARGINS = "margins";
	/* package */final static String PREFS_DEVICE_ID = "android_id";
	/* package */static final String PREFS_OFFERS_CACHE = "offers_cache";
	/* package */final static String PREFS_POPUP_APPS_CACHE = "popup_apps_cache";
	/* package */final static String PREFS_POPUP_VIDEO_CACHE = "popup_video_cache";

	/**
	 * Only keys that are present and non-null overwrite a setting; all others keep their current
	 * value. Keys are applied in order. For example,
	 * {"BASE_URL":"x","CACHE_INVALIDITY":"abc","RELOAD_INTERVAL":60000} sets BASE_URL, then fails
	 * at CACHE_INVALIDITY, so RELOAD_INTERVAL stays 0.
	 */
	@SuppressWarnings("boxing")
	/* package */static void fromJson(JSONObject json) {
		try {
			if (!json.isNull("GET_POINTS_URL")) {
				GET_POINTS_URL.set(json.getString("GET_POINTS_URL"));
			}
			if (!json.isNull("OFFERS_URL_PREFIX")) {
				OFFERS_URL_PREFIX.set(json.getString("OFFERS_URL_PREFIX"));
			}
			if (!json.isNull("BASE_URL")) {
				BASE_URL.set(json.getString("BASE_URL"));
			}
			if (!json.isNull("INTERNAL_URL_PATTERN")) {
				// A malformed regular expression throws PatternSyntaxException, which is not
				// caught here. It reaches the caller, and the keys after it are not applied.
				INTERNAL_URL_PATTERN.set(Pattern.compile(json.getString("INTERNAL_URL_PATTERN")));
			}
			if (!json.isNull("INTERNAL_COMMAND_PATTERN")) {
				INTERNAL_COMMAND_PATTERN.set(Pattern.compile(json.getString("INTERNAL_COMMAND_PATTERN")));
			}
			if (!json.isNull("PREFS_FILE")) {
				PREFS_FILE.set(json.getString("PREFS_FILE"));
			}
			if (!json.isNull("CACHE_INVALIDITY")) {
				// Milliseconds: resetCache treats any cache entry older than this as stale.
				CACHE_INVALIDITY.set(json.getInt("CACHE_INVALIDITY"));
			}
			if (!json.isNull("RELOAD_INTERVAL")) {
				// Milliseconds between background reloads. The agent schedules none while this is
				// 0.
				RELOAD_INTERVAL.set(json.getInt("RELOAD_INTERVAL"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
