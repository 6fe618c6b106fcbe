package com.obladex.prometheus.utils;

/**
 * The same checks as CollectionUtils, under the name some screens use.
 */
public class Lists extends CollectionUtils {
}
