package com.galtafen.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: a host Activity that creates the agent as an app
 * would, a listener that records the events, and a small HTTP server set as
 * the JVM's proxy that answers each URL containing a given part (the part
 * given last wins).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentHarness {

	static final String APP = "app-1", SECRET = "secret-1", CLIENT = "client-1";
	static final String OFFERS_PAGE = "<html><body><a href='http://example.com/offer'>Offer</a></body></html>";
	static final String POPUP_PAGE = "<html><script>var w = $(window).width(), h = $(window).height();</script>%s</html>";

	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> answers = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	boolean handleErrors = true;
	HttpServer server;
	ActivityController<Activity> hostController;
	Activity host;
	GaltaFenAgent agent;

	@Before
	public void startHost() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String url = exchange.getRequestURI().toString();
			requests.add(url);
			String body = null;
			synchronized (answers) {
				for (Map.Entry<String, String> answer : answers.entrySet()) {
					if (url.contains(answer.getKey()))
						body = answer.getValue();
				}
			}
			reply(exchange, body);
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		answer("/config", "{}");
		answer("/show?", OFFERS_PAGE);
		answer("style=mpopup", String.format(POPUP_PAGE, "apps"));
		answer("style=vpopup", String.format(POPUP_PAGE, "videos"));

		hostController = Robolectric.buildActivity(Activity.class).setup();
		host = hostController.get();
		agent = new GaltaFenAgent(host, APP, SECRET, CLIENT, "item-1", new EventRecorder() {
			@Override
			boolean record(String event) {
				events.add(event);
				return handleErrors;
			}
		});
	}

	/** A listener that hands each event on as a line, such as "points:120"; onError answers what record returns. */
	abstract static class EventRecorder extends GaltaFenEventListener {
		abstract boolean record(String event);

		@Override
		public boolean onError(Error error) {
			return record("error:" + error.name());
		}

		@Override
		public void onReceivePoints(String content) {
			record("points:" + content);
		}

		@Override
		public void onShowOffers() {
			record("showOffers");
		}

		@Override
		public void onCloseOffers() {
			record("closeOffers");
		}

		@Override
		public void onShowPopup() {
			record("showPopup");
		}

		@Override
		public void onClosePopup() {
			record("closePopup");
		}

		@Override
		public void onStarted() {
			record("started");
		}

		@Override
		public void onStopped() {
			record("stopped");
		}

		@Override
		public void onOffersCount(int amount) {
			record("offersCount:" + amount);
		}

		@Override
		public void onPopupCount(int amount, GaltaFenAgent.PopupType type) {
			record("popupCount:" + amount + ":" + type);
		}
	}

	@After
	public void stopHost() {
		agent.stop();
		server.stop(0);
		GaltaFenConfig.RELOAD_INTERVAL.set(0);
	}

	/** Sends the body, or a 404 when it is null. */
	static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	void answer(String urlPart, String body) {
		answers.put(urlPart, body);
	}

	SharedPreferences prefs() {
		return host.getSharedPreferences(GaltaFenConfig.PREFS_FILE.get(), Context.MODE_PRIVATE);
	}

	/** Starts the agent and waits until the three pages are cached. */
	void startAndPreload() {
		agent.start();
		awaitPreloads(host);
	}

	/** Waits until the offers page and both popup pages are in the SDK's preferences. */
	static void awaitPreloads(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(GaltaFenConfig.PREFS_FILE.get(), Context.MODE_PRIVATE);
		await(() -> prefs.contains(GaltaFenConfig.PREFS_OFFERS_CACHE)
				&& prefs.contains(GaltaFenConfig.PREFS_POPUP_APPS_CACHE)
				&& prefs.contains(GaltaFenConfig.PREFS_POPUP_VIDEO_CACHE));
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The WebView that the SDK's activities show first in their layout. */
	static WebView webViewOf(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	Intent nextStartedActivity() {
		return shadowOf(host).getNextStartedActivity();
	}

	static String md5(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
