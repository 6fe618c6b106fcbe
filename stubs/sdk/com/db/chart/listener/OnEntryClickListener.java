// Stand-in for the chart library's (com.db.chart, as the app had changed it) OnEntryClickListener.
package com.db.chart.listener;

import android.graphics.Rect;

public interface OnEntryClickListener {

    /**
     * @param setIndex   the data set clicked, in the order it was added
     * @param entryIndex the entry within the set
     * @param rect       the entry's touch area, in the chart view's coordinates
     */
    void onClick(int setIndex, int entryIndex, Rect rect);
}
