package com.galtafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class OffersActivityTest extends AgentHarness {

	@Test
	public void offerWallShowsThePreloadedPageAndReportsOpenAndClose() {
		startAndPreload();
		agent.showOffers();
		Intent intent = nextStartedActivity();
		assertEquals(OffersActivity.class.getName(), intent.getComponent().getClassName());
		assertNotNull(host.getPackageManager().resolveActivity(intent, 0));

		ActivityController<OffersActivity> offers = Robolectric.buildActivity(OffersActivity.class, intent).setup();
		assertEquals(OFFERS_PAGE, shadowOf(webViewOf(offers.get())).getLastLoadDataWithBaseURL().data);
		assertEquals("showOffers", events.get(events.size() - 1));

		offers.get().finish();
		assertTrue(offers.get().isFinishing());
		assertEquals("closeOffers", events.get(events.size() - 1));
	}

	@Test
	public void externalWebViewGetsTheOffersUrl() {
		WebView external = new WebView(host);
		agent.setWebView(external, null, null);
		agent.setCustomParams("level=3");
		agent.start();
		agent.showOffers();
		assertNull(nextStartedActivity());
		String url = shadowOf(external).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://offers.galtafen.com/show?app_id=app-1&client_id=client-1&item_id=item-1&uuid="));
		assertTrue(url, url.endsWith("&level=3&"));
	}

	@Test
	public void linksFromAPageAreRoutedByKind() {
		WebView external = new WebView(host);
		host.setContentView(external);
		WebViewClient inner = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return url.contains("inner");
			}
		};
		agent.setWebView(external, inner, null);
		WebViewClient client = shadowOf(external).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(external, "http://$close"));
		assertFalse(client.shouldOverrideUrlLoading(external, "http://offers.tokenads.com/page"));
		assertTrue(client.shouldOverrideUrlLoading(external, "http://example.com/inner"));
		assertNull(nextStartedActivity());

		assertTrue(client.shouldOverrideUrlLoading(external, "http://example.com/offer?to=a%26b&off=50%"));
		Intent view = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/offer?to=a%26b&off=50%", view.getDataString());
		assertEquals(View.INVISIBLE, external.getVisibility());
		// back from the launched app
		hostController.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(View.VISIBLE, external.getVisibility());

		client.shouldOverrideUrlLoading(external, "https://play.google.com/store/apps/details?id=com.game");
		assertEquals("market://details?id=com.game", nextStartedActivity().getDataString());
	}

	@Test
	public void anOfferThatCannotOpenIsReported() {
		shadowOf(host.getApplication()).checkActivities(true);
		WebView external = new WebView(host);
		agent.setWebView(external, null, null);
		WebViewClient client = shadowOf(external).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(external, "http://example.com/offer"));
		assertEquals("error:API_ERROR_OPEN_OFFER", events.get(0));
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, external.getVisibility());

		handleErrors = false;
		client.shouldOverrideUrlLoading(external, "http://example.com/offer");
		assertNotNull(ShadowDialog.getLatestDialog());
	}
}
