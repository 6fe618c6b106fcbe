package com.obladex.prometheus.core;

import com.obladex.prometheus.story.model.FailedPostRequest;

import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Request of the newer API. Its replies carry a "meta" result code, read into metaMessage by the
 * base class. Each request holds a failedPostRequest, which a batch insert fills with its body so
 * that a failed post can be stored and sent again; errors carry it to the listener.
 */
public abstract class PrometheusJsonObjectRequestX<T> extends PrometheusJsonObjectRequest<T> {

  public PrometheusJsonObjectRequestX(final JSONObject jsonBody, String address,
      Properties properties, RequestListener<T> listener) {
    super(jsonBody, address, properties, listener);
    this.failedPostRequest = new FailedPostRequest();
  }

  /**
   * The reply's meta code, or 0 when the reply had no meta.
   */
  public int returnRespResult() {
    return metaMessage == null ? 0 : metaMessage.getCode();
  }

  public boolean requestIsOK() {
    return returnRespResult() == 1000;
  }

  /**
   * Marks this request as a post to keep if it fails: the type (see FailedPostRequestType), the
   * body as sent and a new call id.
   */
  public void initialPostRequest(int type, String postContent) {
    failedPostRequest.setType(type);
    failedPostRequest.setPostContent(postContent);
    failedPostRequest.setCallId(UUID.randomUUID().toString());
  }
}
