// Stand-in for the Facebook Android SDK's GraphRequest (sign-in service).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers /me from the account the stand-in's login page signed in.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers on the main thread, after the caller's code has run, as a network answer would. The
     * "fields" parameter picks the fields returned; "email" needs the email permission. A token
     * the login page did not issue gets a null object.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject account = LoginManager.getAccount(accessToken);
                if (account == null) {
                    callback.onCompleted(null, new GraphResponse());
                    return;
                }
                JSONObject object = new JSONObject();
                String fields = parameters.getString("fields", "id,name");
                try {
                    for (String field : fields.split(",")) {
                        field = field.trim();
                        if ("email".equals(field) && !accessToken.getPermissions().contains("email")) {
                            continue;
                        }
                        if (account.has(field)) {
                            object.put(field, account.get(field));
                        }
                    }
                } catch (JSONException e) {
                    callback.onCompleted(null, new GraphResponse());
                    return;
                }
                callback.onCompleted(object, new GraphResponse());
            }
        });
    }
}
