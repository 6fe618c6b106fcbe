package com.obladex.prometheus.utils;

import java.util.Collection;

/**
 * Null-safe emptiness checks: a null collection counts as empty.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
