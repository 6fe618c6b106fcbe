// Stand-in for the Tencent QQ SDK's Tencent (sign-in service).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login page that signs in only the account a test gave it.
 */
public class Tencent {

    /** How long a session lasts, in seconds, as handed back under "expires_in". */
    private static final long SESSION_SECONDS = 90L * 24 * 60 * 60;

    private static Tencent instance;

    /** The account a person would sign in with on the login page; null: the page is closed. */
    private static String pageOpenId;

    private final String appId;
    private String accessToken;
    private long expiresAtMillis;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /**
     * One instance per app id; asking again with the same id keeps the session.
     */
    public static synchronized Tencent createInstance(String appId, Context context) {
        if (instance == null || !instance.appId.equals(appId)) {
            instance = new Tencent(appId);
        }
        return instance;
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAtMillis;
    }

    /**
     * Opens the login page. Its answer comes later on the main thread: the openid, a new
     * access_token and expires_in (seconds) of the page's account, or a cancel when no account is
     * given.
     */
    public void login(Activity activity, String scope, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String openId;
                synchronized (Tencent.class) {
                    openId = pageOpenId;
                }
                if (openId == null) {
                    listener.onCancel();
                    return;
                }
                accessToken = UUID.randomUUID().toString().replace("-", "");
                expiresAtMillis = System.currentTimeMillis() + SESSION_SECONDS * 1000;
                JSONObject values = new JSONObject();
                try {
                    values.put("openid", openId);
                    values.put("access_token", accessToken);
                    values.put("expires_in", SESSION_SECONDS);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onComplete(values);
            }
        });
    }

    public void logout(Context context) {
        accessToken = null;
        expiresAtMillis = 0;
    }

    /**
     * What a test signs in with on the login page: the account's openid. Null closes the page
     * without signing in.
     */
    public static synchronized void setPageAccount(String openId) {
        pageOpenId = openId;
    }
}
