/*
 * Callbacks for success with an update flag, failure, or an empty result.
 */
package com.obladex.prometheus.core;

public interface RequestQueueListener {

  void requestSuccess(String message, boolean isShineDataUpdated);

  void requestFailure(String message);

  void requestEmpty();
}
