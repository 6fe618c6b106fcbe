// Stand-in for the chart library's (com.db.chart, as the app had changed it) YController.
package com.db.chart.view;

public final class YController {

    /** Where the y labels go: none, or left of the chart. */
    public enum LabelPosition {
        NONE, OUTSIDE
    }

    private YController() {
    }
}
