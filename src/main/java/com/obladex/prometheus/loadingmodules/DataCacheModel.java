/*
 * Holds one cache entry pairing a Goal with its DetailData; both start null and are set
 * independently.
 */
package com.obladex.prometheus.loadingmodules;

import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.ui.ActivityGraphData;

public class DataCacheModel {
    
    private Goal goal;
    private DetailData detailData;
    
    public DataCacheModel() {
        
    }
    
    /**
     * Returns null rather than failing while detailData is unset.
     */
    public ActivityGraphData getActivityGraphData() {
        if (null != detailData) {
            return detailData.getActivityGraphData();
        }
        return null;
    }
    
    public DetailData getDetailData() {
        return detailData;
    }
    
    public Goal getGoal() {
        return goal;
    }
    
    public void setDetailData(DetailData d) {
        detailData = d;
    }
    
    public void setGoal(Goal g) {
        goal = g;
    }
}
