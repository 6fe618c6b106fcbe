/*
 * Sleeping type info that keeps every ActivityTypeInfo default unchanged.
 */
package com.obladex.prometheus.tagging;

public class SleepingActivityInfo extends ActivityTypeInfo {
}
