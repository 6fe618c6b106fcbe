/*
 * Sends a device-unlink JSON body to the pedometers/unlink_device path without keeping anything
 * from the reply.
 */
package com.obladex.prometheus.request;

import com.obladex.prometheus.core.PrometheusJsonObjectRequestX;
import com.obladex.prometheus.core.RequestListener;

import org.json.JSONObject;

public class UnlinkRequestX extends PrometheusJsonObjectRequestX<UnlinkRequestX> {

    public UnlinkRequestX(JSONObject jsonRequest, RequestListener<UnlinkRequestX> requestListener) {
        super(jsonRequest, "pedometers/unlink_device", null, requestListener);
    }

    /**
     * Left empty, so nothing from the reply is kept; the listener callback alone signals
     * completion.
     */
    @Override
    protected void buildResult(Object payload) {

    }
}
