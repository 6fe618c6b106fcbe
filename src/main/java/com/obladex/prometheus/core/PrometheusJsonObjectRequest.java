/*
 * Base for Volley requests whose JSON reply Gson parses into a fresh instance of the concrete
 * subclass, which buildResult then uses to fill this request. A null body makes a GET and a
 * non-null body a POST. The URL comes from PrometheusApi and getHeaders sends the shared API
 * headers. execute tags and enqueues the request. On success the listener gets this request
 * object, holding statusCode and metaMessage; on error it gets a ShineRequestError.
 */
package com.obladex.prometheus.core;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.models.MetaMessage;
import com.obladex.prometheus.services.VersionCheckService;
import com.obladex.prometheus.story.model.FailedPostRequest;
import com.obladex.prometheus.utils.PrometheusConfig;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.utils.Strap;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public abstract class PrometheusJsonObjectRequest<T> extends JsonRequest<T> {

  private static final String TAG = PrometheusJsonObjectRequest.class
      .getSimpleName();

  private static final String ACCEPT_FORMAT = "application/json";
  private static final String FLATFORM = "android";

  /**
   * Mirrors the method given to super so getMethod reports it; setMethod can change it after
   * construction.
   */
  protected int method = Method.GET;

  /**
   * Gson fills this from error_message on the parsed copy, but parseNetworkResponse copies only
   * metaMessage onto this request.
   */
  @SerializedName("error_message")
  @Expose
  public String errorMsg;

  @SerializedName("meta")
  @Expose
  public MetaMessage metaMessage;

  /**
   * Set from the HTTP status in parseNetworkResponse, also when the body is blank.
   */
  public int statusCode;
  /**
   * Passed, with failedPostRequest, into the ShineRequestError that deliverError builds.
   */
  public String customData;
  public FailedPostRequest failedPostRequest;

  public PrometheusJsonObjectRequest(final JSONObject jsonBody, String address,
      Properties properties, RequestListener<T> listener) {
    // With a null body there is no payload; otherwise the JSON text is the body. The listener
    // serves as both success and error callback.
    super(jsonBody == null ? Method.GET : Method.POST, PrometheusApi
        .getInstance().buildUrl(address, properties),
        jsonBody == null ? null : jsonBody.toString(),
        listener, listener);
    this.method = (jsonBody == null ? Method.GET : Method.POST);
    // Volley's default timeout and retry count.
    setRetryPolicy(new DefaultRetryPolicy());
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

  @Override
  public int getMethod() {
    return this.method;
  }

  public void setMethod(int method) {
    this.method = method;
  }

  public int getStatusCode() {
    return this.statusCode;
  }

  protected abstract void buildResult(Object result);

  @Override
  protected Response<T> parseNetworkResponse(NetworkResponse response) {
    try {
      String jsonString = new String(response.data,
          HttpHeaderParser.parseCharset(response.headers));
      Log.d(TAG, String.format("%d:%s", response.statusCode, jsonString));
      if (StringUtils.isNotBlank(jsonString)) {
        // super.getClass() is the runtime class, so Gson builds a new instance of the concrete
        // subclass rather than filling this one.
        Object result = PrometheusUtils.gson.fromJson(jsonString, super.getClass());
        buildResult(result);
        // The cast holds because the parsed object has this request's own class.
        metaMessage = ((PrometheusJsonObjectRequest<T>) result).metaMessage;
      }
      // Set after parsing, so buildResult cannot read the new status.
      this.statusCode = response.statusCode;

      // The request itself is the value delivered to the listener; cache headers come from the
      // response.
      return Response.success((T) this,
          HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      return Response.error(new ParseError(response));
    }
  }

  /**
   * class name is good enough to have unique id
   */
  private String getRequestTag() {
    return getClass().getSimpleName();
  }

  @Override
  public void deliverError(VolleyError error) {
    // Every error reaches the listener wrapped as ShineRequestError, carrying customData and the
    // failed post, if any.
    super.deliverError(new ShineRequestError(error, customData, failedPostRequest));
  }

  public void execute() {
    // The simple class name is the tag, so all queued requests of one subclass share it and can be
    // cancelled together by tag.
    setTag(getRequestTag());
    PrometheusApi.getInstance().getRequestQueue().add(this);
  }
}
