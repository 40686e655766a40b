package com.galtafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PopupActivityTest extends AgentHarness {

	private PopupActivity open(Rect margins) {
		if (margins == null)
			agent.showPopup();
		else
			agent.showPopup(margins);
		Intent intent = nextStartedActivity();
		assertEquals(PopupActivity.class.getName(), intent.getComponent().getClassName());
		assertNotNull(host.getPackageManager().resolveActivity(intent, 0));
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return popup;
	}

	private static int[] viewport(WebView webView) {
		String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		Matcher m = Pattern.compile("var w = (\\d+), h = (\\d+);").matcher(page);
		assertTrue(page, m.find());
		return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
	}

	@Test
	public void popupShowsTheChosenPageSizedToTheViewportAndClosesOnCommand() {
		startAndPreload();
		agent.setPopupContent(GaltaFenAgent.PopupType.APP_INSTALLs);
		PopupActivity popup = open(new Rect(0, 0, 0, 0));
		WebView webView = webViewOf(popup);
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("apps"));
		int[] full = viewport(webView);
		assertTrue(full[0] > 0 && full[1] > 0);
		assertEquals("showPopup", events.get(events.size() - 1));

		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://$close");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(popup.isFinishing());
		assertEquals("closePopup", events.get(events.size() - 1));

		// without margins the popup keeps a twentieth of the display on each side
		agent.setPopupContent(GaltaFenAgent.PopupType.VIDEOs);
		await(() -> prefs().contains(GaltaFenConfig.PREFS_POPUP_VIDEO_CACHE));
		WebView videos = webViewOf(open(null));
		assertTrue(shadowOf(videos).getLastLoadDataWithBaseURL().data.contains("videos"));
		int[] inset = viewport(videos);
		assertEquals(full[0] - 2 * (full[0] / 20), inset[0]);
		assertEquals(full[1] - 2 * (full[1] / 20), inset[1]);
	}

	@Test
	public void aPageWithoutOffersReportsNoOffers() {
		answer("style=vpopup", "<html>none</html>");
		startAndPreload();
		handleErrors = false;
		PopupActivity popup = open(null);
		assertTrue(events.contains("error:API_ERROR_NO_OFFERS"));
		assertNotNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(webViewOf(popup)).getLastLoadDataWithBaseURL());
		assertFalse(events.contains("showPopup"));
	}
}
