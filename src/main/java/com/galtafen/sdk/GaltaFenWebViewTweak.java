package com.galtafen.sdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;

/**
 * Tweak web view settings
 *
 */
final class GaltaFenWebViewTweak {

	private static final String TAG = GaltaFenConfig.LOG_TAG;

	/**
	 * Callback when a "command" URL is hit
	 *
	 */
	public static interface CommandListener {
		/**
		 * Fires when an event has occurred inside a webview
		 */
		public void onCommand(String command);
	}

	/**
	 * Automatically applies settings to a Web View that are needed for this SDK to function.
	 *
	 * @param webView WebView to tweak
	 * @param innerWVC User's Web View Controller if you decide to implement one
	 * @param progressBar Anything that is a progress bar (loading indicator)
	 * @param commandListener Callback interface to intercept galtafen commands
	 * @param verbose Whether to write things to the log files
	 * @param activelyShowProgressBar Actively display/hide the progressBar element (via Java)
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void tweak(WebView webView, WebViewClient innerWVC, ProgressBar progressBar, CommandListener commandListener, boolean verbose, boolean activelyShowProgressBar) {
		// Set various settings
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportZoom(false);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.setWebChromeClient(new WebChromeClient() {
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				// Page console output is dropped unless verbose.
				if (verbose) {
					Log.i(TAG, message);
				}
			}
		});
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); // Scroll bar has no white padding when not overlapping
		webView.setWebViewClient(new GaltaFenWebViewClient(innerWVC, progressBar, commandListener, verbose, activelyShowProgressBar));
	}

	/**
	 * Something besides a simple Web View Client needs to be used here instead because we have to control
	 * and intercept navigation events so that we can handle commands natively.
	 *
	 */
	static class GaltaFenWebViewClient extends WebViewClient {

		final CommandListener commandListener;
		final boolean verbose;

		private final ProgressBar progressBar;
		private final WebViewClient innerWVC;
		private final boolean activelyShowProgressBar;

		/**
		 * Sets initial Web View Client settings
		 *
		 * @param innerWVC User's Web View Controller if you decide to implement one
		 * @param progressBar Anything that is a progress bar (loading indicator)
		 * @param commandListener Callback interface to intercept galtafen commands
		 * @param verbose Whether to write things to the log files
		 * @param activelyShowProgressBar Actively display/hide the progressBar element (via Java)
		 */
		public GaltaFenWebViewClient(WebViewClient innerWVC, ProgressBar progressBar, CommandListener commandListener, boolean verbose, boolean activelyShowProgressBar) {
			this.innerWVC = innerWVC;
			this.progressBar = progressBar;
			this.commandListener = commandListener;
			this.verbose = verbose;
			this.activelyShowProgressBar = activelyShowProgressBar;
		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) {
			if (verbose) {
				Log.v(TAG, "Loading: " + url);
			}
			if (activelyShowProgressBar && progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.bringToFront();
			}
			if (innerWVC != null) {
				innerWVC.onPageStarted(webView, url, favicon);
			}
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			// Hidden on every finish, even when activelyShowProgressBar is false.
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			webView.setVisibility(View.VISIBLE);
			if (innerWVC != null) {
				innerWVC.onPageFinished(webView, url);
			}
		}

		@Override
		public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
			Log.e(TAG, "Web Error: " + description);
			if (innerWVC != null) {
				innerWVC.onReceivedError(webView, errorCode, description, failingUrl);
			} else {
				// Without an inner client the user sees a short toast. With one, reporting is left
				// to it.
				Toast.makeText(webView.getContext(), "Web Error: " + description, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			String decodedUrl = url;
			try {
				// The patterns are matched against the percent-decoded URL; the inner client and
				// the launched intent get the URL as it stands. If decoding throws, the raw URL
				// is matched.
				decodedUrl = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e1) {}

			// Check the local rules first
			// If this is a galtafen command
			final Matcher cmdMatcher = GaltaFenConfig.INTERNAL_COMMAND_PATTERN.get().matcher(decodedUrl);
			if (cmdMatcher.matches()) {

				if (commandListener != null) {
					final String cmd = cmdMatcher.group(1);
					// Posting runs the listener after this callback has returned, on the WebView's
					// thread. The command URL is swallowed by returning true even when no listener
					// is set.
					webView.post(new Runnable(){
						@Override
						public void run() {
							if (verbose) {
								Log.v(TAG, "Intercepted Command: " + cmd);
							}
							commandListener.onCommand(cmd);
						}
					});
				}
				return true;
			}
			// If we're pointing to a GaltaFen server for the main content, let it through!
			else if (GaltaFenConfig.INTERNAL_URL_PATTERN.get().matcher(decodedUrl).matches()) {
				if (verbose) {
					Log.v(TAG, "Switching To: " + url);
				}
				// Returning false lets this WebView load the page itself.
				return false; //Handles all GaltaFen URL's
			}
			
			// If the user's Web View Client handles it, just go with it
			if (innerWVC != null) {
				// The inner client is only consulted for URLs that are neither commands nor
				// internal pages, so it never sees either of those.
				if (innerWVC.shouldOverrideUrlLoading(webView, url)) {
					return true;
				}
			}

			// Otherwise we escalate the URL to a URL intent (Play Store links open in the market app)
			url = url.replaceFirst("https?://play\\.google\\.com/store/apps/", "market://");
			if (verbose) {
				Log.v(TAG, "Launching: " + url);
			}
			// Hidden while the external app opens; shown again when its window has the focus back,
			// or at once if the app can't be opened.
			webView.setVisibility(View.INVISIBLE);
			try {
				webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				webView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
					@Override
					public void onWindowFocusChanged(boolean hasFocus) {
						if (hasFocus) {
							webView.setVisibility(View.VISIBLE);
							webView.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				webView.setVisibility(View.VISIBLE);
				// The fallback dialog shows only when the event listener's onError returns false.
				if (!GaltaFenAgent.eventListener.onError(GaltaFenEventListener.Error.API_ERROR_OPEN_OFFER)) {
					GaltaFenUtils.showMessageDialog(webView.getContext(), "Error", "Couldn't open the particular offer you chose. Please try another one.");
				}
			}
			return true;
		}
	}
}
