/*
 * Application-wide holder for the Volley request queue, the auth token and the app and device
 * identity strings used with requests. getInstance(Context) must run first: it creates the
 * instance from the application context, reads ANDROID_ID once, and refreshes the version code and
 * user agent on each call; the no-argument getInstance returns null until then. buildUrl prefixes
 * the configured API server and appends query parameters, and stop cancels everything queued.
 */
package com.obladex.prometheus.core;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build.VERSION;
import android.provider.Settings.Secure;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RequestQueue.RequestFilter;
import com.android.volley.toolbox.Volley;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.utils.PrometheusConfig;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class PrometheusApi {
    private static PrometheusApi instance;
    private RequestQueue volleyQueue;
    private String authToken;
    private static String androidID;
    private static int versionCode;
    private static String userAgent;

    /**
     * Seeds the token from the current user, leaving it null when nobody is signed in.
     */
    protected PrometheusApi(Context context) {
        volleyQueue = Volley.newRequestQueue(context);
        UserX currentUser = UserX.getCurrentUser();
        if (currentUser != null) {
            authToken = currentUser.getAuthToken();
        }
    }

    public static PrometheusApi getInstance() {
        return instance;
    }

    public static PrometheusApi getInstance(Context context) {
        Objects.requireNonNull(context);
        if (instance == null) {
            instance = new PrometheusApi(context.getApplicationContext());
            androidID = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        }
        try {
            // If the package lookup fails, the stack trace is printed and both values keep what
            // they had, 0 and null before the first success.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            userAgent = "Prometheus/"
                    + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + " Android/"
                    + VERSION.RELEASE;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        Objects.requireNonNull(instance);
        return instance;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    /**
     * Copies the parameters so the caller's Properties is untouched; they are appended in
     * Properties hash order, not insertion order, and Uri.Builder encodes each key and value.
     */
    public String buildUrl(String url, Properties additionalParams) {
        Properties params = new Properties();
        if (additionalParams != null) {
            params.putAll(additionalParams);
        }

        String mUrl = PrometheusConfig.apiServer + url;
        Uri.Builder mUriBuilder = Uri.parse(mUrl).buildUpon();

        for (Map.Entry<Object, Object> entry : params.entrySet()) {
            mUriBuilder.appendQueryParameter(entry.getKey().toString(), entry.getValue().toString());
        }

        return mUriBuilder.build().toString();
    }

    public String getAndroidId() {
        return androidID;
    }

    public String getAuthToken() {
        return authToken;
    }

    public RequestQueue getRequestQueue() {
        return volleyQueue;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setAuthToken(String _authToken) {
        authToken = _authToken;
    }

    /**
     * The filter accepts every request, so all of them are cancelled while the queue itself keeps
     * running.
     */
    public void stop() {
        volleyQueue.cancelAll(new RequestFilter() {
            public boolean apply(Request<?> request) {
                return true;
            };
        });
    }

}
