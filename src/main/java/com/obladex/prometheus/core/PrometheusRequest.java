/*
 * Base for requests built on JacksonRequest with no body. It shares the URL building and header
 * set of PrometheusJsonObjectRequest, but it times out after ten seconds and never retries.
 * execute resets the inherited finished and delivered flags before tagging and enqueueing.
 */
package com.obladex.prometheus.core;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.services.VersionCheckService;
import com.obladex.prometheus.utils.PrometheusConfig;
import com.obladex.prometheus.utils.Strap;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public abstract class PrometheusRequest<T> extends JacksonRequest<T> {

  /**
   * 10 * 1000 ms, i.e. ten seconds per attempt.
   */
  private static final int MY_REQUEST_TIMEOUT_MS = 10 * 1000;

  private static final String ACCEPT_FORMAT = "application/json";
  private static final String FLATFORM = "android";

  @SerializedName("error_message")
  @Expose
  public String errorMsg;

  public PrometheusRequest(String address, Properties properties,
      RequestListener<T> listener) {
    // The null body argument means the request carries no payload, and the listener handles both
    // success and error.
    super(PrometheusApi.getInstance().buildUrl(address, properties), null,
        listener, listener);
    // No retries
    setRetryPolicy(new DefaultRetryPolicy(MY_REQUEST_TIMEOUT_MS,
        0,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
  }

  /**
   * class name is good enough to have unique id
   */
  private String getRequestTag() {
    return getClass().getSimpleName();
  }

  public void execute() {
    // Reset before each enqueue so flags from an earlier run of this instance do not carry over.
    this.finished = false;
    this.delivered = false;

    // All requests of one subclass share this tag.
    setTag(getRequestTag());
    PrometheusApi.getInstance().getRequestQueue().add(this);
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    // The base headers are dropped; only the Strap map below is returned.
    super.getHeaders();
    Strap strap = Strap.make().kv("Accept", ACCEPT_FORMAT)
        .kv("api_key", PrometheusConfig.apiKey)
        .kv("locale", PrometheusConfig.language).kv("platform", FLATFORM)
        .kv("device_type", "all")
        .kv("User-Agent", VersionCheckService.USER_AGENT_INFO);

    String authToken = PrometheusApi.getInstance().getAuthToken();
    // A null or blank token means no auth_token header is sent.
    if (StringUtils.isNotBlank(authToken)) {
      strap.kv("auth_token", authToken);
    }

    return strap;
  }
}
