/*
 * Connects the app's gallery screen with QQ login through the Tencent SDK. isQQLaunchRequst
 * recognizes a launch intent when it carries all three QQ extras. Its token, expire time and open
 * id can then be cached by getAuthInformation and forwarded to AppGalleryActivity, or forwarded
 * straight from the intent. startQQLogin begins an SDK login whose result reaches loginListener,
 * which extracts the credentials and hands them to the registered QQLoginCompleteListener. State
 * lives in one lazily created shared instance, and buildPostData formats a token into a
 * form-encoded request body.
 */
package com.obladex.prometheus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.obladex.prometheus.appgallery.AppGalleryActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class QQIntegrationHelper {

	private static final String APPID = "YOUR_QQ_APP_ID";

	/**
	 * Intent extra keys used both for incoming launch intents and for the intents sent to
	 * AppGalleryActivity.
	 */
	public static final String QQ_EXTRA_ACCESSTOKEN = "accesstoken";
	public static final String QQ_EXTRA_ACCESSTOKENEXPIRETIME = "accesstokenexpiretime";
	public static final String QQ_EXTRA_OPENID = "openid";

	public interface QQLoginCompleteListener {
		void doQQLoginComplete(String qqAccessToken, String qqOpenId, String qqExpiretime);
	}

	private final static String TAG = "UriUtils";
	/**
	 * Cleared by both credential-carrying gallery redirects and by startQQLogin; nothing in this
	 * class sets it to true.
	 */
	private boolean hasQQLaunchRequest = false;

	private QQLoginCompleteListener qqListener;

	private Tencent mTencent;

	/**
	 * The activity passed to the last startQQLogin, used by the listener to show error dialogs.
	 */
	private Context context;

	public static final String TOKEN_TYPE = "Bearer";
	private String qqAccessTokenCache;
	private String qqExpiretimeCache;
	private String qqOpenIdCache;

	private static QQIntegrationHelper qqHelper = null;
	/**
	 * Creates the shared instance on the first call under the class lock, so concurrent first
	 * calls still get one object.
	 */
	public static QQIntegrationHelper getInstance() {
		synchronized (QQIntegrationHelper.class) {
			if (qqHelper == null) {
				qqHelper = new QQIntegrationHelper();
			}

			return qqHelper;
		}
	}

	/**
	 * accessToken and promptUser are inserted as given, while token_obj is URL-encoded JSON; for
	 * example ("abc","3600","none","42") gives
	 * access_token=abc&token_type=Bearer&prompt=none&token_obj=%7B%22expiresAt%22%3A%223600%22%2C%22appUserId%22%3A%2242%22%7D.
	 */
	public static String buildPostData(String accessToken, String expireTime, String promptUser, String appUserId) {
		return String.format("access_token=%s&token_type=%s&prompt=%s&token_obj=%s",
				accessToken, TOKEN_TYPE, promptUser, buildTokenObj(expireTime, appUserId)); 
		
	}
	
	public static String buildTokenObj(String expiresAt, String appUserId) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("expiresAt", expiresAt);
			obj.put("appUserId", appUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, obj.toString());
		
		try {
			return URLEncoder.encode(obj.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Reached only when UTF-8 encoding is unavailable, so callers may receive null.
		return null;
	}
	
	/**
	 * True only when all three extras are present; any missing one makes it false. The intent must
	 * be non-null.
	 */
	public static boolean isQQLaunchRequst(Intent intent) {
		if( intent.getStringExtra(QQIntegrationHelper.QQ_EXTRA_OPENID) != null 
			&& intent.getStringExtra(QQIntegrationHelper.QQ_EXTRA_ACCESSTOKEN) != null
			&& intent.getStringExtra(QQIntegrationHelper.QQ_EXTRA_ACCESSTOKENEXPIRETIME) !=null) {
			return true;
		}
		return false;
	}

	public boolean hasQQLaunchRequest() {
		return hasQQLaunchRequest;
	}
	
	/**
	 * Stores the extras for redirectToAppGalleryAfterLogin; a missing extra is stored as null.
	 */
	public void getAuthInformation(Intent intent) {
		this.qqAccessTokenCache = intent.getStringExtra(QQIntegrationHelper.QQ_EXTRA_ACCESSTOKEN);
		this.qqExpiretimeCache = intent.getStringExtra(QQIntegrationHelper.QQ_EXTRA_ACCESSTOKENEXPIRETIME);
		this.qqOpenIdCache= intent.getStringExtra(QQIntegrationHelper.QQ_EXTRA_OPENID);
	}
	
	/**
	 * Copies the three extras straight from the given intent rather than the cache, and clears the
	 * launch-request flag before starting the activity.
	 */
	public void redirectToAppGallery(Intent intent, Context context) {
		Intent galleryIntent = new Intent(context,AppGalleryActivity.class);
		galleryIntent.putExtra(QQIntegrationHelper.QQ_EXTRA_ACCESSTOKEN, intent.getStringExtra(QQIntegrationHelper.QQ_EXTRA_ACCESSTOKEN));
		galleryIntent.putExtra(QQIntegrationHelper.QQ_EXTRA_ACCESSTOKENEXPIRETIME, intent.getStringExtra(QQIntegrationHelper.QQ_EXTRA_ACCESSTOKENEXPIRETIME));
		galleryIntent.putExtra(QQIntegrationHelper.QQ_EXTRA_OPENID, intent.getStringExtra(QQIntegrationHelper.QQ_EXTRA_OPENID));

		setHasQQLaunchRequest(false);
		context.startActivity(galleryIntent);
	}
	
	public void redirectToAppGalleryAfterLogin(Context context) {
		Intent galleryIntent = new Intent(context, AppGalleryActivity.class);
		galleryIntent.putExtra(QQIntegrationHelper.QQ_EXTRA_ACCESSTOKEN, this.qqAccessTokenCache);
		galleryIntent.putExtra(QQIntegrationHelper.QQ_EXTRA_ACCESSTOKENEXPIRETIME, this.qqExpiretimeCache);
		galleryIntent.putExtra(QQIntegrationHelper.QQ_EXTRA_OPENID, this.qqOpenIdCache);

		setHasQQLaunchRequest(false);
		context.startActivity(galleryIntent);
	}

	/**
	 * Opens the gallery without any QQ extras.
	 */
	public void redirectToAppGalleryTokenExpired(Context context) {
		Intent intent = new Intent(context, AppGalleryActivity.class);
		context.startActivity(intent);
	}

	public void setHasQQLaunchRequest(boolean hasQQLaunchRequest) {
		this.hasQQLaunchRequest = hasQQLaunchRequest;
	}
	
	public void setQQLoginCompleteListener(QQLoginCompleteListener qqListener) {
		this.qqListener = qqListener;
	}
	
	/**
	 * A listener should be registered with setQQLoginCompleteListener first, since loginListener
	 * calls it on success.
	 */
	public void startQQLogin (Activity context) {
		this.context = context;
		mTencent = Tencent.createInstance(APPID, context.getApplicationContext());
		// With no valid session a login is started; with a valid one the session is logged out
		// instead and no login starts.
		if (!mTencent.isSessionValid()) {
			mTencent.login(context, "all", loginListener);
			setHasQQLaunchRequest(false);
			Log.d("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());

		}else{
			mTencent.logout(context);
		}
	}

	/**
	 * Callback for QQ authorization results.
	 */
	private class BaseUiListener implements IUiListener {

		protected void doComplete(JSONObject values) {
		}

		@Override
		public void onComplete(Object response) {
			// A null or empty JSON response shows an unexpected-error dialog in the activity saved
			// by startQQLogin and skips doComplete.
			if (response == null) {
				DialogUtils.alertUnexpectedError(context);
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (jsonResponse != null && jsonResponse.length() == 0) {
				DialogUtils.alertUnexpectedError(context);
				return;
			}

			Log.d(TAG, "BaseUiListener onComplete");
			doComplete((JSONObject) response);
		}

		@Override
		public void onError(UiError e) {
			Log.e(TAG, "onError" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			Log.d(TAG, "BaseUiListener onCancel");
		}

	}

	/**
	 * Reads access_token, openid and expires_in from the login response; a missing key throws
	 * JSONException, which the catch prints, so the listener is not called.
	 */
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			Log.d("SDKQQAgentPref","AuthorSwitch_SDK:"+SystemClock.elapsedRealtime());
			Log.d("loginListener", "login complete");

			try {
				String qqAccessToken = values.getString("access_token");
				String qqOpenId = values.getString("openid");
				String qqExpiretime = values.getString("expires_in");

				// The argument order differs from the order the values were read: token, open id,
				// then expire time.
				qqListener.doQQLoginComplete(qqAccessToken, qqOpenId, qqExpiretime);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
