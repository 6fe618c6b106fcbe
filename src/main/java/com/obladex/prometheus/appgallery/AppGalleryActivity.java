/*
 * Hosts the app gallery page in a WebView, loaded by POSTing locale and auth token, or through a
 * QQ integration URL when launched with QQ credentials. Incoming intent data whose host names a
 * special action is handled first: it opens an external link, starts QQ login, or just closes.
 * Page links with those same hosts, or with the market scheme, are handed to other activities
 * instead of being loaded. When the browser activity returns cancelled, the gallery is reloaded.
 * JavaScript confirm prompts are shown as native dialogs.
 */
package com.obladex.prometheus.appgallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obladex.prometheus.BaseActionBarActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.core.PrometheusApi;
import com.obladex.prometheus.services.VersionCheckService;
import com.obladex.prometheus.userevent.UserEventManager;
import com.obladex.prometheus.utils.PrometheusConfig;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.QQIntegrationHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class AppGalleryActivity extends BaseActionBarActivity implements QQIntegrationHelper.QQLoginCompleteListener {

	private static final String TAG = "AppGalleryActivity";
	protected WebView appWebView;
	/**
	 * status becomes STATUS_REDIRECTED when the intent data triggered a redirect, so onResume
	 * hides the spinner instead of waiting for a page load.
	 */
	private static final int STATUS_UNREDIRECTED = 0;
	private static final int STATUS_REDIRECTED = 1;
	protected ProgressBar loadingView;
	private int status;

	/**
	 * Matched as substrings of a URI host, both for the launching intent and for links inside the
	 * page.
	 */
	private static final String HOST_SEGMENT_LAUNCH_THIRD_PARTY_SDK = "launchThirdPartySDK";
	private static final String HOST_SEGMENT_OPEN_IN_SAFARI = "openInSafari";
	private static final String HOST_SEGMENT_RELOAD = "appGellaryReload";

	/**
	 * Compared with the text after the "::>" marker in a launchThirdPartySDK URI.
	 */
	private static final String URL_SEGMENT_LAUNCH_QQ_SDK = "mobileqq";
	private static final String URL_SEGMENT_LAUNCH_MYFITNESSPAL_SDK = "revokemyfitnesspaltoken";

	private Toolbar mToolbar;
	private Map<String, String> headerMap;

	/**
	 * Request code for link intents started from the page; onActivityResult reloads the gallery
	 * when they come back cancelled.
	 */
	private static final int REQUEST_RESULT_BROWSER = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reset before navigateByHostSegment, which may set it to redirected.
		status = STATUS_UNREDIRECTED;
		
		// finish() there only schedules closing, so the layout and page load below still run in
		// that case.
		navigateByHostSegment();
		
		setContentView(R.layout.activity_app_gallery);

		loadingView = (ProgressBar) findViewById(R.id.feedback_loading);
		appWebView = (WebView) findViewById(R.id.feedback_webview);
		setupWebView();
		setActionBar();

		String authToken = PrometheusApi.getInstance().getAuthToken();
		String language = PrometheusConfig.language;

		// These headers are only sent on the QQ integration GET; the normal gallery load sends the
		// same values in a POST body.
		headerMap = buildHeaderForGetRequest(authToken, language);

		Intent in = getIntent();
		QQIntegrationHelper.getInstance().setQQLoginCompleteListener(this);
		// Launch intents carrying QQ credentials go to the QQ integration URL with hasToken true;
		// otherwise the plain gallery is posted.
		if (QQIntegrationHelper.isQQLaunchRequst(in)) {
			String accessToken = in.getStringExtra("accesstoken");
			String openId = in.getStringExtra("openid");
			String expiresString = in.getStringExtra("accesstokenexpiretime");
			Log.d(TAG, "expires=" + expiresString + " openId="
					+ openId);
			connectToQQ(accessToken, true, expiresString, openId, headerMap);
		}
		else{
			loadAppGallery(authToken, language);
		}

		UserEventManager.sharedInstance().logEvent("m_evlaria_app_gallery");
	}
	
	/**
	 * Checks the launching URI's host in order: openInSafari, then launchThirdPartySDK, then the
	 * reload segment; the first match decides the action.
	 */
	private void navigateByHostSegment(){
		Uri data = getIntent().getData();
		if (data != null) {
			Log.d(TAG, "uri data is " + data.toString());
			String segment = data.getHost();
			if(segment.indexOf(HOST_SEGMENT_OPEN_IN_SAFARI) >= 0){
				status = STATUS_REDIRECTED;
				
				// The target is the text between the first "::>" and any next one, so a URI whose
				// text is "x::>y" yields "y".
				String link = data.toString().split("::>")[1];
				PrometheusUtils.redirectToLink(this, link);
				finish();
			} else if(segment.indexOf(HOST_SEGMENT_LAUNCH_THIRD_PARTY_SDK) >= 0){
				status = STATUS_REDIRECTED;
				
				String thirdPartyPkg = data.toString().split("::>")[1];
				if (thirdPartyPkg.equals(URL_SEGMENT_LAUNCH_QQ_SDK)) {
					QQIntegrationHelper.getInstance().startQQLogin(AppGalleryActivity.this);
					
				} else if (thirdPartyPkg.equals(URL_SEGMENT_LAUNCH_MYFITNESSPAL_SDK)) {
					// The myfitnesspal value leaves the activity open, with status already set to
					// redirected.
					return;
				}
			} else if(segment.indexOf(HOST_SEGMENT_RELOAD) >= 0){
				finish();
			}
		}
	}

	private void setActionBar() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar_settings);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setTitle(R.string.app);
		mToolbar.setTitleTextColor(getResources().getColor(R.color.black));
		mToolbar.setBackgroundResource(R.color.white);
		mToolbar.setNavigationIcon(R.drawable.actionbar_back_icon_settings);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void setupWebView() {
		WebSettings webSettings = appWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Together with clearing the cache in onPageFinished, this makes each load fetch fresh
		// content.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUserAgentString(VersionCheckService.USER_AGENT_INFO);
		appWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadingView.setVisibility(View.GONE);
				
				view.clearCache(true);
			};

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loadingView.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading " + url);

				String segment = Uri.parse(url).getHost();
				if(segment != null && (segment.indexOf(HOST_SEGMENT_OPEN_IN_SAFARI) >= 0 || segment.indexOf(HOST_SEGMENT_LAUNCH_THIRD_PARTY_SDK) >= 0)){
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));  
					startActivityForResult(i, REQUEST_RESULT_BROWSER);
					return true;
				}
			     
				// A URL with no scheme makes getScheme return null, so this check assumes every
				// link has a scheme.
				if (Uri.parse(url).getScheme().equals("market")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					Activity host = (Activity) view.getContext();
					host.startActivity(intent);
					return true;
				}
				return false;
			}
		});

		appWebView.setWebChromeClient(new WebChromeClient() {

			// Shows the page's confirm text in a native dialog: OK confirms, while Cancel or
			// dismissing the dialog cancels, so the page always gets an answer.
			public boolean onJsConfirm(WebView view, String url, String message,final JsResult result) {

				new AlertDialog.Builder(AppGalleryActivity.this)
						.setTitle(R.string.alert_title_warn)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) 
									{
										result.confirm();
									}
								})
						.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.cancel();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										result.cancel();
									}
								}).create().show();
				// Returning true tells the WebView that the app will deliver the result through
				// JsResult.
				return true;
			};
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQUEST_RESULT_BROWSER:
			// reload webview
			loadingView.setVisibility(View.GONE);
			if(resultCode == RESULT_CANCELED){
				loadAppGallery(PrometheusApi.getInstance().getAuthToken(),PrometheusConfig.language);
			}
		}
	}

	/**
	 * Produces the header map used on the QQ integration GET: locale and auth_token.
	 */
	private Map<String, String> buildHeaderForGetRequest(String authToken, String lang) {
		Map<String,String> headerMap = new HashMap<String,String>();
		
		headerMap.put("locale",lang);
		headerMap.put("auth_token", authToken);
		
		return headerMap;
	}

	/**
	 * The body is built with plain formatting, so language "en" and token "abc" post
	 * "locale=en&auth_token=abc" as UTF-8 bytes.
	 */
	private void loadAppGallery(String authToken, String lang) {
		String postDataTpl = "locale=%s&auth_token=%s";
		String postData = String.format(postDataTpl, lang, authToken);
		appWebView.postUrl(PrometheusConfig.appGalleryUrl, EncodingUtils.getBytes(postData, "utf-8"));
	}

	/**
	 * The hasToken flag is passed as the string "true" or "false" to buildPostData; the result is
	 * appended after "?" to the QQ integration URL and loaded with the given headers.
	 */
	private void connectToQQ(String accessToken, boolean hasToken, String expires, String openId,
			Map<String, String> header) {
				
		String params = "";
		if (hasToken) {
			params = QQIntegrationHelper.buildPostData(accessToken, expires, "true", openId);
		} else {
			params = QQIntegrationHelper.buildPostData(accessToken, expires, "false", openId);
		}
		StringBuilder urlBuilder = new StringBuilder(PrometheusConfig.appGalleryQQIntegration);
		urlBuilder.append("?").append(params);
		
		appWebView.loadUrl(urlBuilder.toString(), header);
	}

	@Override
	public void doQQLoginComplete(String accessToken, String openId, String expires) {
		connectToQQ(accessToken, false, expires, openId, headerMap);
	}
	
	@Override
	protected void onResume(){
		super.onResume();

		// After a redirect no page load clears the spinner, so it is hidden here.
		if(status == STATUS_REDIRECTED) {
			loadingView.setVisibility(View.GONE);
		}
	}
}
