package com.galtafen.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The example host app: an Activity that embeds the SDK with the stand-in's
 * sample app (stubs/galtafen.properties) and prints every event it gets. Run
 * it through the stand-in, as the README says:
 * mvn test -Dtest=ExampleHostApp -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

	static final List<String> EVENTS = new CopyOnWriteArrayList<String>();

	public static class HostActivity extends Activity {
		GaltaFenAgent agent;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			agent = new GaltaFenAgent(this, "demo-app", "demo-secret", "demo-user", null,
					new AgentHarness.EventRecorder() {
						@Override
						boolean record(String event) {
							System.out.println("[host] " + event);
							return EVENTS.add(event);
						}
					});
			agent.start();
		}

		@Override
		protected void onDestroy() {
			agent.stop();
			super.onDestroy();
		}
	}

	@Test
	public void run() {
		ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
		HostActivity host = controller.get();
		GaltaFenAgent agent = host.agent;
		AgentHarness.awaitPreloads(host);

		agent.queryPoints();
		agent.queryOffersCount();
		agent.setPopupContent(GaltaFenAgent.PopupType.APP_INSTALLs);
		agent.queryPopupCount();
		AgentHarness.await(() -> EVENTS.size() >= 4);

		agent.showOffers();
		Activity offers = launch(host, OffersActivity.class);
		offers.finish();

		agent.showPopup();
		Activity popup = launch(host, PopupActivity.class);
		popup.finish();

		controller.pause().stop().destroy();
	}

	/** Android's part: start the activity that the SDK asked for and print what its WebView loaded. */
	private static Activity launch(Activity host, Class<? extends Activity> type) {
		Intent intent = shadowOf(host).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("[host] " + type.getSimpleName() + " shows:\n"
				+ shadowOf(AgentHarness.webViewOf(activity)).getLastLoadDataWithBaseURL().data);
		return activity;
	}
}
