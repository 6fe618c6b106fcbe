/*
 * Identifies a requested data item by its key, with a request type that defaults to DEFAULT.
 * Equality and hash codes use only the key.
 */
package com.obladex.prometheus.loadingmodules;

public class DataRequestModel {
    public Long key;
    /**
     * Holds one of the RequestType constants, 0 to 3.
     */
    public int requestType;
    
    public static interface RequestType {
        int DEFAULT = 0;
        int GRAPH = 1;
        int SLEEP_SESSION = 2;
        int ACTIVITY_SESSION = 3;
    }
    
    public DataRequestModel(Long dataKey) {
        key = dataKey;
        requestType = RequestType.DEFAULT;
    }
    
    /**
     * Ignores requestType, so two models with the same key are equal even if their types differ,
     * and two null keys are equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (!(obj instanceof DataRequestModel)) {
            return false;
        }
        DataRequestModel compare = (DataRequestModel)obj;
        if (key == null ? compare.key == null : key.equals(compare.key)) {
            isEqual = true;
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Matches equals: a null key hashes to 0, and any other key hashes as its Long value.
        return key == null ? 0 : key.hashCode();
    }
}
