// Stand-in for the Facebook Android SDK's LoginManager (sign-in service).
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login page that signs in only the account a test gave it.
 */
public class LoginManager {

    private static LoginManager instance;

    /** The account a person would type into the login page; null: the page is closed instead. */
    private static JSONObject pageAccount;

    /** Accounts signed in so far, by the token issued to each. */
    private static final Map<String, JSONObject> accountsByToken = new HashMap<String, JSONObject>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The last callback registered gets the login results.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Opens the login page. Its answer comes later on the main thread: a new token for the page's
     * account with the permissions asked for, or a cancel when no account is given.
     */
    public void logInWithReadPermissions(final Collection<String> permissions) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                JSONObject account;
                synchronized (LoginManager.class) {
                    account = pageAccount;
                }
                if (account == null) {
                    callback.onCancel();
                    return;
                }
                String token = UUID.randomUUID().toString();
                synchronized (LoginManager.class) {
                    accountsByToken.put(token, account);
                }
                AccessToken accessToken = new AccessToken(token, account.optString("id"), new HashSet<String>(permissions));
                callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    /**
     * Opens the login page for a fragment; the page answers the registered callback as above.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logInWithReadPermissions(permissions);
    }

    /**
     * What a test types into the login page: the account's id, name and email (null for an
     * account without one). A null id closes the page without signing in.
     */
    public static synchronized void setPageAccount(String id, String name, String email) {
        if (id == null) {
            pageAccount = null;
            return;
        }
        try {
            JSONObject account = new JSONObject();
            account.put("id", id);
            account.put("name", name);
            account.putOpt("email", email);
            pageAccount = account;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The account a token was issued to, or null for a token the page did not issue.
     */
    public static synchronized JSONObject getAccount(AccessToken accessToken) {
        return accessToken == null ? null : accountsByToken.get(accessToken.getToken());
    }
}
