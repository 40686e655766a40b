/*
 * Shows offers HTML, read from the SDK's private shared preferences file, in a WebView that fills
 * the window. onCreate builds the layout. Each onResume registers a preference listener and then
 * tries to load the cached HTML; if none is stored yet, the listener loads it as soon as the
 * offers cache key is written. After the first successful load, isCacheEmpty is false and later
 * writes are ignored. onPause unregisters the listener and deletes the cached entry, and finish
 * tears down the WebView and reports onCloseOffers.
 */
package com.galtafen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public final class OffersActivity extends Activity {

    private static final String TAG = GaltaFenConfig.LOG_TAG;

    private RelativeLayout containerLayout;
    private WebView webView;
    private ProgressBar progressBar;

    private OnSharedPreferenceChangeListener prefsListener;
    private boolean verbose = false;
    /**
     * Stays true until populateWebView finds cached HTML; the preference listener acts only while
     * it is true.
     */
    private boolean isCacheEmpty;
    /**
     * Ensures onShowOffers is reported at most once per Activity instance, however many times the
     * HTML is loaded.
     */
    private boolean onShowFired = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle extras = getIntent().getExtras();
        // Falls back to the field's initial false when the extra is missing.
        verbose = extras.getBoolean(GaltaFenConfig.EXTRA_VERBOSE, verbose);

        isCacheEmpty = true;

        createLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is registered before the first read, so a cache write that lands just after
        // the read still triggers a load.
        registerPrefsListener();

        populateWebView();
    }

    @Override
    protected void onPause() {
        unregisterPrefsListener();

        // The listener is already unregistered, so removing the key does not call back into this
        // Activity. commit writes synchronously, so the entry is gone before the pause completes
        // and a new instance waits for freshly written HTML.
        Editor editPrefs = getSharedPreferences(GaltaFenConfig.PREFS_FILE.get(), Context.MODE_PRIVATE).edit();
        editPrefs.remove(GaltaFenConfig.PREFS_OFFERS_CACHE);
        editPrefs.commit();

        super.onPause();
    }

    @Override
    public void finish() {
        // remove WebView to avoid memory leak
        if (webView != null) {
            if (verbose)
                Log.v(TAG, "freeing up the WebView");

            // The WebView is detached from its parent before destroy(), and webView is then nulled
            // so a second finish() skips this block.
            containerLayout.removeAllViews();
            webView.freeMemory();
            webView.destroy();
            webView = null;
        }

        // Reported on every finish(), whether or not the WebView was still alive.
        GaltaFenAgent.eventListener.onCloseOffers();

        super.finish();
    }

    // =================================================================================================================
    // UTILITY METHODS
    // =================================================================================================================

    private void registerPrefsListener() {
        // The listener is built once and reused, so the instance unregistered in onPause is the
        // one registered here.
        if (prefsListener == null) {
            prefsListener = new OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Once content is shown, further cache writes do not reload it.
                    if (!isCacheEmpty)
                        return;

                    // Only the offers cache key matters; writes to other keys in the same file are
                    // ignored.
                    if (key.equals(GaltaFenConfig.PREFS_OFFERS_CACHE)) {
                        if (verbose)
                            Log.v(TAG, "HTML content of " + key + " has been updated");
                        populateWebView();
                    }
                }
            };
        }

        SharedPreferences prefs = getSharedPreferences(GaltaFenConfig.PREFS_FILE.get(), Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    private void unregisterPrefsListener() {
        SharedPreferences prefs = getSharedPreferences(GaltaFenConfig.PREFS_FILE.get(), Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    private void populateWebView() {
        SharedPreferences prefs = getSharedPreferences(GaltaFenConfig.PREFS_FILE.get(), Context.MODE_PRIVATE);
        // A null result means nothing is cached yet; the method then changes nothing and leaves
        // the listener to load the HTML when it is written.
        String cachedHtml = prefs.getString(GaltaFenConfig.PREFS_OFFERS_CACHE, null);

        if (cachedHtml != null) {
            isCacheEmpty = false;
            // Relative URLs in the cached HTML resolve against BASE_URL.
            webView.loadDataWithBaseURL(GaltaFenConfig.BASE_URL.get(), cachedHtml, "text/html", "UTF-8", null);

            // We hide the progress bar (we don't want to see it anymore)
            progressBar.setVisibility(View.INVISIBLE);
            
            if (!onShowFired){
            	onShowFired=true;
            	GaltaFenAgent.eventListener.onShowOffers();
            }
        }
    }

    // =================================================================================================================
    // LAYOUT
    // =================================================================================================================

    /**
     * Builds a RelativeLayout which contains the full-size WebView with an
     * indeterminate progress bar centered over it, and shows it as the
     * Activity's content.
     */
    private void createLayout() {
        // we create the progress bar, then place it at the
        // center of the window
        progressBar = new ProgressBar(this, null,
                        android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        // Starts hidden; it is handed to GaltaFenWebViewTweak.tweak below along with the WebView.
        progressBar.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(layoutParams);

        // we create the WebView and we place it into the Activity
        // so its width and height are full window available
        webView = new WebView(this);
        GaltaFenWebViewTweak.tweak(webView, null, progressBar, null, verbose, true);

        containerLayout = new RelativeLayout(this);
        containerLayout.addView(webView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        containerLayout.addView(progressBar);

        ViewGroup.LayoutParams contentLayoutParams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);

        setContentView(containerLayout, contentLayoutParams);
    }

}
