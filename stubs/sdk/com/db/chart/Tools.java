// Stand-in for the chart library's (com.db.chart, as the app had changed it) Tools.
package com.db.chart;

import android.content.res.Resources;

public final class Tools {

    private Tools() {
    }

    public static float fromDpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
