/*
 * Asks the server to unlink a device, sending the given JSON body and reading back a numeric
 * result and a message.
 */
package com.obladex.prometheus.request;

import com.android.volley.Request;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.core.PrometheusJsonObjectRequest;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class UnlinkRequest extends PrometheusJsonObjectRequest<UnlinkRequest> {

    public static final String TAG = "UnlinkRequest";

    @Expose
    @SerializedName("result")
    public int result;

    @Expose
    @SerializedName("message")
    public String message;

    @Override
    public int getMethod() {
        // Overrides the method so this call is always a PUT.
        return Request.Method.PUT;
    }

    public UnlinkRequest(JSONObject jsonRequest, RequestListener<UnlinkRequest> requestListener) {
        super(jsonRequest, "unlink_device", null, requestListener);
    }

    @Override
    protected void buildResult(Object payload) {
        UnlinkRequest result = (UnlinkRequest) payload;
        // Copies the parsed reply onto this instance, so the listener reads result and message
        // from the request it holds.
        this.result = result.result;
        this.message = result.message;
    }
}
