package com.obladex.prometheus.core;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Volley request that maps the JSON reply onto a new instance of the concrete subclass (with the
 * app's Gson), hands it to buildResult and then delivers this request to the listener. A GET
 * with no body until setMethod and setJsonPost say otherwise.
 */
public abstract class JacksonRequest<T> extends Request<T> {

  private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";

  private final Map<String, String> headers;
  private final Response.Listener<T> listener;
  private int method = Method.GET;
  private String jsonPost;
  private int statusCode;

  /**
   * finished is set when a reply has been parsed, delivered when it reached the listener; a
   * subclass clears both before it queues the request again.
   */
  protected boolean finished;
  protected boolean delivered;

  public JacksonRequest(String url, Map<String, String> headers,
      Response.Listener<T> listener, Response.ErrorListener errorListener) {
    super(Method.GET, url, errorListener);
    this.headers = headers;
    this.listener = listener;
  }

  protected abstract void buildResult(Object result);

  @Override
  public int getMethod() {
    return this.method;
  }

  public void setMethod(int method) {
    this.method = method;
  }

  public void setJsonPost(String jsonPost) {
    this.jsonPost = jsonPost;
  }

  public int getStatusCode() {
    return this.statusCode;
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    return headers != null ? headers : super.getHeaders();
  }

  @Override
  public String getBodyContentType() {
    return PROTOCOL_CONTENT_TYPE;
  }

  @Override
  public byte[] getBody() throws AuthFailureError {
    try {
      return jsonPost == null ? null : jsonPost.getBytes("utf-8");
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  @Override
  protected Response<T> parseNetworkResponse(NetworkResponse response) {
    try {
      String jsonString = new String(response.data,
          HttpHeaderParser.parseCharset(response.headers));
      if (StringUtils.isNotBlank(jsonString)) {
        buildResult(PrometheusUtils.gson.fromJson(jsonString, getClass()));
      }
      this.statusCode = response.statusCode;
      this.finished = true;
      return Response.success((T) this,
          HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      return Response.error(new ParseError(response));
    }
  }

  @Override
  protected void deliverResponse(T response) {
    this.delivered = true;
    listener.onResponse(response);
  }
}
