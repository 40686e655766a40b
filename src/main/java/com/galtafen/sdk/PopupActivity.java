/*
 * Shows popup HTML inside a transparent, padded WebView window that lets outside touches through.
 * The HTML is cached in the SDK's shared preferences under a key passed in the Intent. onCreate
 * reads the extras and builds the layout. onResume registers a preference listener and, after the
 * first layout pass, measures how much of the screen the window does not cover. updateLayout turns
 * those offsets and the margins into a viewport size in dp, and populateWebView writes that size
 * into the HTML's placeholders and loads it. Cache writes before the first load and configuration
 * changes both rerun updateLayout. onPause deletes the cached entry, and a close command from the
 * page finishes the Activity.
 */
package com.galtafen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galtafen.sdk.GaltaFenEventListener.Error;

/**
 * Passed as the command listener to GaltaFenWebViewTweak.tweak, so page commands arrive in
 * onCommand.
 */
public class PopupActivity extends Activity implements GaltaFenWebViewTweak.CommandListener {

    private static final String TAG = GaltaFenConfig.LOG_TAG;

    private RelativeLayout containerLayout;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Margins in pixels from the Intent; null selects margins of one twentieth of the available
     * width and height.
     */
    private Rect margins;

    private OnSharedPreferenceChangeListener prefsListener;
    private String prefKey;
    private boolean verbose;
    private boolean isCacheEmpty;
    /**
     * Screen height and width minus the window's visible size, measured in onResume; both stay 0
     * until that measurement runs.
     */
    private int offsetH = 0;
    private int offsetW = 0;
    private boolean onShowFired = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Let touches outside the window go to the windows behind it
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        super.onCreate(savedInstanceState);

        isCacheEmpty = true;

        Intent intent = getIntent();
        // The same key is read for the HTML, matched in the listener and removed in onPause.
        prefKey = intent.getStringExtra(GaltaFenConfig.EXTRA_PREF_KEY);
        margins = intent.getParcelableExtra(GaltaFenConfig.EXTRA_MARGINS);
        verbose = intent.getBooleanExtra(GaltaFenConfig.EXTRA_VERBOSE, false);

        createLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerPrefsListener();

        // Posted so it runs after the first layout pass, when getGlobalVisibleRect reports the
        // window's real bounds. For example, a 1080x1920 screen with a visible 1080x1845 window
        // gives offsetW 0 and offsetH 75.
        containerLayout.post(new Runnable() {

            @Override
            public void run() {
                Rect visiblePopup = new Rect();
                containerLayout.getGlobalVisibleRect(visiblePopup);
                Display display = getWindowManager().getDefaultDisplay();
                int screenW = display.getWidth();
                int screenH = display.getHeight();

                offsetH = screenH - visiblePopup.height();
                offsetW = screenW - visiblePopup.width();

                // Runs even before any HTML is cached; populateWebView then simply finds nothing.
                updateLayout();
            }
        });
    }

    @Override
    protected void onPause() {
        unregisterPrefsListener();

        // The listener is already unregistered, so this removal does not trigger updateLayout.
        // commit writes the removal synchronously.
        Editor editPrefs = getSharedPreferences(GaltaFenConfig.PREFS_FILE.get(), Context.MODE_PRIVATE).edit();
        editPrefs.remove(prefKey);
        editPrefs.commit();

        super.onPause();
    }

    @Override
    public void finish() {
        // remove WebView to avoid memory leak
        if (webView != null) {
            if (verbose)
                Log.v(TAG, "freeing up the WebView");

            containerLayout.removeAllViews();
            webView.freeMemory();
            webView.destroy();
            webView = null;
        }
        
        // Reported on every finish(), including after the no-offers dialog or a close command.
        GaltaFenAgent.eventListener.onClosePopup();

        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A rotation changes the display size, so margins and viewport are recomputed and the HTML
        // is reloaded with the new size. The offsets from the last measurement are reused.
        updateLayout();
    }

    // =================================================================================================================
    // UTILITY METHODS
    // =================================================================================================================

    private void registerPrefsListener() {
        SharedPreferences prefs = getSharedPreferences(GaltaFenConfig.PREFS_FILE.get(), Context.MODE_PRIVATE);

        // A new listener replaces the field on each resume, so onPause unregisters the one
        // registered here.
        prefsListener = new OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Once HTML has loaded, later writes are ignored; a configuration change still
                // refreshes it through onConfigurationChanged.
                if (!isCacheEmpty)
                    return;

                if (key.equals(prefKey)) {
                    if (verbose)
                        Log.v(TAG, "HTML content of " + key + " has been loaded");
                    // Goes through updateLayout rather than populateWebView because the viewport
                    // size must be computed first.
                    updateLayout();
                }
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

    }

    private void unregisterPrefsListener() {
        SharedPreferences prefs = getSharedPreferences(GaltaFenConfig.PREFS_FILE.get(), Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    // =================================================================================================================
    // LAYOUT
    // =================================================================================================================

    /**
     * Builds a transparent RelativeLayout which contains the full-size WebView
     * with an indeterminate progress bar centered over it, and shows it as the
     * Activity's content.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void createLayout() {
        // we create the progress bar, then place it at the
        // center of the window
    	progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(layoutParams);

        // we create the WebView and we place it into the Activity
        // so its width and height are full window available
        webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        
        GaltaFenWebViewTweak.tweak(webView, null, progressBar, this, verbose, false);

        // we place the WebView in the RelativeLayout
        // with a fully transparent background
        containerLayout = new RelativeLayout(this);
        containerLayout.setBackgroundColor(Color.TRANSPARENT);
        containerLayout.addView(webView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        containerLayout.addView(progressBar);

        setContentView(containerLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    public void updateLayout() {
        // available display size in px, minus the window offsets
        Display display = getWindowManager().getDefaultDisplay();
        // The available size in pixels is the display size minus the offsets, for example 1920 -
        // 75 = 1845 high.
        int displayRectWidth = display.getWidth() - offsetW;
        int displayRectHeight = display.getHeight() - offsetH;
        int horizontalMargin;
        int verticalMargin;
        Rect initialMargins;

        if (margins == null) {
            // Integer division: a 1080 px wide area gets 54 px left and right, and a 1845 px high
            // one gets 92 px top and bottom.
            horizontalMargin = displayRectWidth / 20;
            verticalMargin = displayRectHeight / 20;
            initialMargins = new Rect(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        } else {
            initialMargins = margins;
        }

        if (verbose)
            Log.i(TAG, "Showing popup with margins: " + initialMargins.toShortString());

        // we set margins
        containerLayout.setPadding(initialMargins.left, initialMargins.top, initialMargins.right, initialMargins.bottom);

        // we compute the viewport size (screen - margins) and we set the parameters
        int viewportWidth = (int) ((displayRectWidth - initialMargins.left - initialMargins.right) / getResources().getDisplayMetrics().density);
        int viewportHeight = (int) ((displayRectHeight - initialMargins.top - initialMargins.bottom) / getResources().getDisplayMetrics().density);

        populateWebView(viewportWidth, viewportHeight);
    }

    private void populateWebView(int defaultWidth, int defaultHeight) {
        SharedPreferences prefs = getSharedPreferences(GaltaFenConfig.PREFS_FILE.get(), Context.MODE_PRIVATE);
        String cachedHtml = prefs.getString(prefKey, null);

        if (cachedHtml != null) {
            isCacheEmpty = false;

            String actualHtml = prepareHtml(cachedHtml, defaultWidth, defaultHeight);
            // Null means the HTML lacks the size placeholders and counts as no offers. If the
            // listener handles API_ERROR_NO_OFFERS the popup stays open; otherwise a dialog is
            // shown whose button closes it.
            if (actualHtml == null) {
                if (!GaltaFenAgent.eventListener.onError(Error.API_ERROR_NO_OFFERS))
					GaltaFenUtils.showMessageDialog(this, "Sorry..",
							"No offers Available at this time, please try again later", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
								}
							});
                return;
            }
            webView.loadDataWithBaseURL(GaltaFenConfig.BASE_URL.get(), actualHtml, "text/html", "UTF-8", null);
            // Reports onShowPopup at most once per instance, though rotation and the listener can
            // reload the HTML.
            if (!onShowFired){
            	onShowFired=true;
            	GaltaFenAgent.eventListener.onShowPopup();
            }
        }
    }

    private String prepareHtml(String html, int widthDP, int heightDP) {

        if (verbose)
            Log.v(TAG, "Popup viewport: w=" + widthDP + " h=" + heightDP);

        // we check if the HTML script we selected is a really one or only
        // an "empty" one
        boolean isEmptyOffer = (html.indexOf("$(window).width()") < 0) || (html.indexOf("$(window).height()") < 0);

        if (isEmptyOffer)
            return null;

        // Every occurrence of each placeholder becomes the plain number; for example,
        // $(window).width() becomes 324.
        return html.replace("$(window).width()", widthDP + "").replace("$(window).height()", heightDP + "");
    }

    // =================================================================================================================
    // WEB VIEW TWEAKS
    // =================================================================================================================

    @Override
    public void onCommand(String command) {
        if (verbose) Log.v(TAG, "Received command: " + command);
		// Matched case-insensitively; any other command is only logged.
		if ("close".equalsIgnoreCase(command)) {
		    finish();
		}
    }
}
