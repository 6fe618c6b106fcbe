/*
 * Shows a web feedback form in a WebView with a progress spinner over it. onCreate sets up the
 * WebView with cached pages preferred, zoom controls and JavaScript on, starts loading
 * FEEDBACK_URL, and installs a client that shows the spinner when a page starts and hides it when
 * the page finishes. After each finished page, a JavaScript snippet rescales the body to fit the
 * screen width. Link navigations load inside the same WebView; the first one is remembered, and
 * navigating to that URL again closes the activity.
 */
package com.obladex.prometheus.help;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obladex.prometheus.BaseFragmentActivity;
import com.obladex.prometheus.R;

@SuppressLint("SetJavaScriptEnabled")
public class FeedbackActivity extends BaseFragmentActivity {

    protected static final String FEEDBACK_URL = "https://redirect.vendor.example/android_feedback";
    /**
     * Null until shouldOverrideUrlLoading handles its first URL; from then on it holds that URL
     * and is never reset.
     */
    protected String redirectedUrl;
    protected ProgressBar loadingView;
    protected WebView feedbackWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        loadingView = (ProgressBar) findViewById(R.id.feedback_loading);

        feedbackWebView = (WebView) findViewById(R.id.feedback_webview);
        WebSettings webSettings = feedbackWebView.getSettings();
        // Uses any cached copy, even an expired one, and goes to the network only when nothing is
        // cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setBuiltInZoomControls(true);
        // Needed for the javascript: zoom snippet run in onPageFinished.
        webSettings.setJavaScriptEnabled(true);
        feedbackWebView.loadUrl(FEEDBACK_URL);
        feedbackWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                // Zoom the page so its content fits the screen width in density-independent pixels
                int contentWidthInScreenUnit=(int) (metrics.widthPixels/metrics.density);
                feedbackWebView.loadUrl("javascript:var scale = " + contentWidthInScreenUnit + " / document.body.scrollWidth; document.body.style.zoom = scale;");
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The first redirect is remembered; navigating to it again closes the screen
                if(redirectedUrl!=null && url!=null && url.equals(redirectedUrl)){
                    finishActivity();
                }else{
                    view.loadUrl(url);
                    if(redirectedUrl==null){
                        redirectedUrl=url;
                    }
                }
                // Returning true stops the WebView from navigating by itself, so every URL is
                // either loaded explicitly above or, if it is the remembered one, ends the screen.
                return true;
            }
        });
    }

    private void finishActivity() {
        finish();
    }

}
