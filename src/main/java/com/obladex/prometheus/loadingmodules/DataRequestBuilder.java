/*
 * Wraps a primitive key in a new DataRequestModel with the default type.
 */
package com.obladex.prometheus.loadingmodules;

public class DataRequestBuilder {
    private DataRequestBuilder() {
    }

    public static DataRequestModel buildModel(long key) {
        return new DataRequestModel(key);
    }
}
