/*
 * Routes each data request by key between the shared SynchronizedCacheHelper store and
 * NetworkRequestHandler, through one process-wide instance. requestDataFromCache answers from the
 * cache once the key has been loaded over the network, and fetches otherwise;
 * requestDataFromServer always fetches unless the load has taken too long. Both create an empty
 * holder for the key before a fetch.
 */
package com.obladex.prometheus.loadingmodules;

import android.util.Log;

public class DataCacheManager {
    private static DataCacheManager sharedManager = null;
    
    private DataCacheManager() {}
    
    /**
     * Lazily creates the single instance under the class lock, so concurrent first callers all get
     * the same object.
     */
    public static DataCacheManager sharedManager() {
        synchronized (DataCacheManager.class) {
            if (null == sharedManager) {
                sharedManager = new DataCacheManager();
            }
            return sharedManager;
        }
    }
    
    /**
     * Three outcomes: a key never loaded by network gets a holder and a fetch; a loaded key with
     * no cached entry is fetched again without a new holder; a cache hit is posted as a success
     * notification and no request is sent.
     */
    public void requestDataFromCache(DataRequestModel model) {
        if (!NetworkRequestHandler.sharedHandler().isLoadedByNetwork(model.key)) {
            Log.d("LoadingModules", "Haven't loaded from network, network load " + model.key + " & create cache holder");
            SynchronizedCacheHelper.sharedHelper().addEntryHolder(model.key);
            NetworkRequestHandler.sharedHandler().requestDetailDataFromRequestModel(model);
        } else {
            DataCacheModel cachedData = SynchronizedCacheHelper.sharedHelper().getEntry(model.key);
            if (null == cachedData) {
                Log.d("LoadingModules", "Cache & DB miss, load " + model.key + " from network");
                NetworkRequestHandler.sharedHandler().requestDetailDataFromRequestModel(model);
            } else {
                NotificationHelper.postNotificationRequestDataSuccess(cachedData);
            }
        }
    }
    
    /**
     * Unlike requestDataFromCache, a cached entry does not stop the fetch; it only skips creating
     * a holder.
     */
    public void requestDataFromServer(DataRequestModel model) {
        if (NetworkRequestHandler.sharedHandler().isTooLongToLoad(model.key)) {
            Log.d("LoadingModules", "Too long to load! Give up this request");
            return;
        }
        DataCacheModel cachedData = SynchronizedCacheHelper.sharedHelper().getEntry(model.key);
        if (null == cachedData) {
            SynchronizedCacheHelper.sharedHelper().addEntryHolder(model.key);
        }
        NetworkRequestHandler.sharedHandler().requestDetailDataFromRequestModel(model);
    }
}
