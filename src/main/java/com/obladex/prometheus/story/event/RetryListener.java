/*
 * Single-method callback that an implementer uses to run a retry when asked.
 */
package com.obladex.prometheus.story.event;

public interface RetryListener {
	void onRetry();
}
