/*
 * Volley error that keeps the wrapped error's response, caller data and failed post. It tries to
 * read the server's JSON error body into its meta and debug_message fields. The constructor
 * decodes the body with the charset from its headers. Gson then parses it into a temporary
 * instance, whose two fields are copied here.
 */
package com.obladex.prometheus.core;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obladex.prometheus.models.MetaMessage;
import com.obladex.prometheus.story.model.FailedPostRequest;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;

public class ShineRequestError extends VolleyError {

  private static final long serialVersionUID = -8867043889747633005L;
  public static final String TAG = ShineRequestError.class.getSimpleName();

  /**
   * Taken from the body's meta key; it stays null when there is no response, the status is 503,
   * the body is not an object or parsing fails.
   */
  @Expose
  @SerializedName("meta")
  public MetaMessage errorMessage;

  @Expose
  @SerializedName("debug_message")
  public String debugMsg;

  public String customData;
  
  public NetworkResponse customNetworkResponse;
  
  public FailedPostRequest failedPostRequest;
  
  public static final String CUSTOM_ERROR = "Duplicate request";

  public ShineRequestError(VolleyError error, String customData, FailedPostRequest request) {
    // Kept separately; the no-argument VolleyError constructor leaves the inherited
    // networkResponse null.
    this.customNetworkResponse = error.networkResponse;
    this.customData = customData;
    this.failedPostRequest = request;
    // A missing response or status 503 skips parsing entirely.
    if (this.customNetworkResponse != null && this.customNetworkResponse.statusCode != 503) {
        try {
            String jsonString = new String(customNetworkResponse.data, HttpHeaderParser.parseCharset(customNetworkResponse.headers));
            Log.d("TAG", "jsonString is " + jsonString);
            if (StringUtils.isNotBlank(jsonString)) {
              // Only bodies starting with { are parsed, so arrays and plain text leave both fields
              // null.
              if (jsonString.startsWith("{")) {
                ShineRequestError requestError = PrometheusUtils.gson.fromJson(jsonString, ShineRequestError.class);
                this.debugMsg = requestError.debugMsg;
                this.errorMessage = requestError.errorMessage;
              }
            }
        } catch (UnsupportedEncodingException e) {
            // An unknown charset only prints the trace; the fields stay null.
            e.printStackTrace();
        } catch (JsonParseException e) {
            // A body that is not valid JSON only logs; the parsed fields stay null.
            Log.w(TAG, "Unable to parse error body", e);
        }  
    }
  }
}
