package com.galtafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GaltaFenAgentTest extends AgentHarness {

	@Test
	public void startAppliesConfigAndPreloadsPagesAndStopFires() {
		int invalidity = GaltaFenConfig.CACHE_INVALIDITY.get();
		answer("/config", "{\"CACHE_INVALIDITY\": 1234}");
		try {
			startAndPreload();
			await(() -> GaltaFenConfig.CACHE_INVALIDITY.get() == 1234);
		} finally {
			GaltaFenConfig.CACHE_INVALIDITY.set(invalidity);
		}
		assertTrue(agent.isStarted());
		assertEquals(OFFERS_PAGE, prefs().getString(GaltaFenConfig.PREFS_OFFERS_CACHE, null));
		assertTrue(prefs().getString(GaltaFenConfig.PREFS_POPUP_APPS_CACHE, "").contains("apps"));
		assertTrue(prefs().getString(GaltaFenConfig.PREFS_POPUP_VIDEO_CACHE, "").contains("videos"));
		assertEquals("started", events.get(0));

		agent.stop();
		assertFalse(agent.isStarted());
		assertTrue(events.contains("stopped"));
	}

	@Test
	public void constructorChecksMandatoryValuesAndFallsBackToDeviceId() {
		assertThrows(NullPointerException.class, () -> new GaltaFenAgent(host, null, SECRET, CLIENT, null, null));
		assertThrows(NullPointerException.class, () -> new GaltaFenAgent(host, APP, "", CLIENT, null,
				GaltaFenAgent.eventListener));
		GaltaFenAgent anonymous = new GaltaFenAgent(host, APP, SECRET, "", null, GaltaFenAgent.eventListener);
		assertEquals(anonymous.getUuid(), anonymous.getClientId());
		assertEquals(anonymous.getUuid(), new GaltaFenAgent(host, APP, SECRET, null, null, GaltaFenAgent.eventListener)
				.getUuid());
	}

	@Test
	public void pluginItemIdIsStrippedAndPrefixesSdkVersion() {
		GaltaFenAgent plugin = new GaltaFenAgent(host, APP, SECRET, CLIENT, "PLUGIN=2_0_0-a;com.example.game",
				GaltaFenAgent.eventListener);
		assertEquals("com.example.game", plugin.getItemId());
		assertEquals("2_0_0-a-Android-4.0.1", GaltaFenAgent.getSdkVersion());
		assertNull(new GaltaFenAgent(host, APP, SECRET, CLIENT, "PLUGIN=2_0_0-a;", GaltaFenAgent.eventListener)
				.getItemId());
		assertEquals("item-1", agent.getItemId());
	}

	@Test
	public void queryPointsReportsTheVerifiedBalance() throws Exception {
		answer("GetPointsApi", "{\"points\": \"120\", \"md5\": \"" + md5(CLIENT + APP + "120" + SECRET)
				+ "\", \"retry\": 0}");
		agent.start();
		agent.queryPoints();
		await(() -> events.contains("points:120"));
		String url = requests.stream().filter(u -> u.contains("GetPointsApi")).findFirst().get();
		assertTrue(url, url.contains("token=" + md5(CLIENT + APP + SECRET)));
	}

	@Test
	public void queryPointsReportsFraudServerErrorsAndFailures() throws Exception {
		agent.start();
		answer("GetPointsApi", "{\"points\": \"999\", \"md5\": \"" + md5(CLIENT + APP + "120" + SECRET)
				+ "\", \"retry\": 0}");
		queryPointsUntil("error:API_ERROR_FRAUD");
		answer("GetPointsApi", "{\"error\": 6}");
		queryPointsUntil("error:API_ERROR_INVALID_TOKEN");
		answer("GetPointsApi", null);
		queryPointsUntil("error:API_ERROR_SERVER");
		assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("points:")));
	}

	/** Queries again while the previous query's thread is still ending, until the event arrives. */
	private void queryPointsUntil(String event) {
		await(() -> {
			if (!events.contains(event))
				agent.queryPoints();
			return events.contains(event);
		});
	}

	@Test
	public void countsAreReportedByType() {
		answer("count=1", "{\"count\": 3}");
		answer("style=mpopup&focus_category=4&count=1", "{\"count\": 2}");
		agent.start();
		agent.queryOffersCount();
		await(() -> events.contains("offersCount:3"));

		agent.setPopupContent(GaltaFenAgent.PopupType.APP_INSTALLs);
		agent.queryPopupCount();
		await(() -> events.contains("popupCount:2:APP_INSTALLs"));
	}

	@Test
	public void callsBeforeStartOrWithoutConnectionReportErrors() {
		agent.showOffers();
		assertEquals("error:API_ERROR_AGENT_NOT_STARTED", events.get(0));
		handleErrors = false;
		assertThrows(RuntimeException.class, () -> agent.queryPoints());
		assertNull(nextStartedActivity());

		handleErrors = true;
		agent.start();
		ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		agent.showPopup();
		assertTrue(events.contains("error:API_ERROR_NO_INTERNET_CONNECTION"));
		assertNull(nextStartedActivity());
	}

	@Test
	public void remoteReloadIntervalReloadsTheCaches() {
		answer("/config", "{\"RELOAD_INTERVAL\": 100}");
		agent.start();
		await(() -> requests.stream().filter(u -> u.contains("/show?") && !u.contains("style=")).count() >= 3);
	}

	@Test
	public void stopDuringTheConfigDownloadLeavesNoReloads() throws Exception {
		CountDownLatch asked = new CountDownLatch(1), stopped = new CountDownLatch(1);
		server.createContext("/config", exchange -> {
			asked.countDown();
			try {
				stopped.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			reply(exchange, "{\"RELOAD_INTERVAL\": 50}");
		});
		agent.start();
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		agent.stop();
		stopped.countDown();
		awaitPreloads(host);
		await(() -> GaltaFenConfig.RELOAD_INTERVAL.get() == 50);
		Thread.sleep(300);
		assertEquals(3, requests.stream().filter(u -> u.contains("/show?")).count());
	}

	@Test
	public void staleCacheIsLoadedAgainAndFreshCacheKept() {
		prefs().edit().putString(GaltaFenConfig.PREFS_OFFERS_CACHE, "stale")
				.putLong(GaltaFenConfig.PREFS_OFFERS_CACHE + "_ts", 0L)
				.putString(GaltaFenConfig.PREFS_POPUP_APPS_CACHE, "fresh")
				.putLong(GaltaFenConfig.PREFS_POPUP_APPS_CACHE + "_ts", System.currentTimeMillis()).commit();
		startAndPreload();
		await(() -> OFFERS_PAGE.equals(prefs().getString(GaltaFenConfig.PREFS_OFFERS_CACHE, null)));
		assertEquals("fresh", prefs().getString(GaltaFenConfig.PREFS_POPUP_APPS_CACHE, null));
		assertFalse(requests.stream().anyMatch(u -> u.contains("style=mpopup")));
	}
}
