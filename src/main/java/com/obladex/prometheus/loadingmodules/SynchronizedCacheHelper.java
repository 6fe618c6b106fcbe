package com.obladex.prometheus.loadingmodules;

import android.util.Log;

import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.modelutils.Longs;
import com.obladex.prometheus.services.DataCache;
import com.obladex.prometheus.utils.PrometheusUtils;

/**
 * Process-wide cache of goal cells, keyed by the decimal string of the timestamp, sized for 100
 * entries in DataCache.
 */
public class SynchronizedCacheHelper {
	private static final int CACHE_SIZE = 100;

	private DataCache<DataCacheModel> memoryCache;

	private static SynchronizedCacheHelper sharedHelper = null;

	private SynchronizedCacheHelper() {
		memoryCache = new DataCache<DataCacheModel>(CACHE_SIZE);
	}

	public static SynchronizedCacheHelper sharedHelper() {
		synchronized (SynchronizedCacheHelper.class) {
			if (sharedHelper == null)
				sharedHelper = new SynchronizedCacheHelper();
			return sharedHelper;
		}
	}

	/**
	 * Retrieve cell data using cell key. On a cache miss the goal and its
	 * detail data are queried and added to the cache.
	 * 
	 * @param key
	 *            , the key of the cache value, passed to
	 *            {@link QueryManagerUtils#queryGoal(long)}
	 * @return the {@link com.obladex.prometheus.loadingmodules.DataCacheModel}
	 *         that holds the {@link com.obladex.prometheus.models.Goal} and the
	 *         {@link com.obladex.prometheus.loadingmodules.DetailData} for the cell.
	 */
	public DataCacheModel getEntry(Long key) {
		synchronized (this) {
			// Null and zero are rejected here because addEntry would silently skip them.
			if (key == null || key == 0) {
				throw new IllegalArgumentException("Key == null || key == 0");
			}
			DataCacheModel entry = memoryCache.getEntry(key.toString());
			if (entry == null) {
				Log.d("LoadingModules", "Cache miss");
				Goal goal = QueryManagerUtils.queryGoal(key);
				// An entry is cached even when no goal is found. Later calls then hit this empty
				// model instead of querying again, until it is cleared or reloaded.
				entry = new DataCacheModel();
				if (goal != null) {
					entry.setGoal(goal);
					DetailData detailData = QueryManagerUtils.queryDetailData(goal);
					entry.setDetailData(detailData);
				}
				
				Log.d("LoadingModules", "Add " + key + " to cache");
				// addEntry takes the same monitor again; Java locks are reentrant, so this does
				// not block.
				addEntry(key, entry);
			} else {
				Log.d("LoadingModules", "Cache hit");
			}
			return entry;
		}
	}

	/**
	 * Clears the cell referenced by the key. NetworkStatus is NOT cleared in
	 * this case
	 * 
	 * @param goalId
	 *            , the key of the cell.
	 */
	public void clearItemInLocalCache(long goalId) {
		Log.d("LoadingModules", "Clear cache for " + goalId);
		synchronized (this) {
			memoryCache.remove(String.valueOf(goalId));
		}
	}

	/**
	 * Clears the cell referenced by the key. NetworkStatus IS cleared in this situation
	 * when the network is available.
	 * @param goalId the key of the cell.
	 */
	public void clearItemInLocalCacheAndNetworkHistory(long goalId) {
		Log.d("LoadingModules", "Clear cache & network history for " + goalId);
		synchronized (this) {
			memoryCache.remove(String.valueOf(goalId));
		}

		// Offline, only the memory entry is removed and the network status history is left as is.
		if (PrometheusUtils.isNetworkAvailable())
			NetworkRequestHandler.sharedHandler().clearStatusHistory(goalId);
	}

	/**
	 * Convenience method to add a cached entry to the memory cache
	 * @param key the key which will be associated with the entry
	 *
	 * @param newEtry the Entry which will be referenced by the key
	 * @return true if success, otherwise false
	 */
	private boolean addEntry(Long key, DataCacheModel newEtry) {
		synchronized (this) {
			if (Longs.isNotZeroOrNull(key)) {
				memoryCache.addEntry(key.toString(), newEtry);
				return true;
			}

			return false;
		}
	}

	/**
	 * Add an empty cell to DataCache
	 * @param key the key that the cell corresponds to.
	 */
	public void addEntryHolder(Long key) {
		// Placeholder entry: a later getEntry counts it as a hit and returns it without querying.
		// A null or zero key is ignored.
		addEntry(key, new DataCacheModel());
	}

	/**
	 * Reloads the goal and detail data of a cached cell; does nothing on a cache miss
	 */
	public void reloadEntry(Long key) {
		synchronized (this) {
			if (key == null || key == 0) {
				throw new IllegalArgumentException("Key == null || key == 0");
			}
			DataCacheModel entry = memoryCache.getEntry(key.toString());
			// Only cells already cached are refreshed. If the goal now comes back null, the old
			// goal and detail data are kept.
			if (entry != null) {
				Log.d("LoadingModules", "Cache hit but reload data");
				Goal goal = QueryManagerUtils.queryGoal(key);
				if (goal != null) {
					entry.setGoal(goal);
					DetailData detailData = QueryManagerUtils.queryDetailData(goal);
					entry.setDetailData(detailData);
				}
				Log.d("LoadingModules", "Reloaded " + key + " in cache");
				addEntry(key, entry);
			} else {
				Log.d("LoadingModules", "Reloaded " + key +  " but cache miss");
			}
		}
	}
	
	/**
	 * Reset the cache that holds all information for goal cells
	 */
	public void clear() {
		synchronized (this) {
			memoryCache.clear();
		}
	}
}
