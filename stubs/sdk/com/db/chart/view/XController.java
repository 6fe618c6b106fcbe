// Stand-in for the chart library's (com.db.chart, as the app had changed it) XController.
package com.db.chart.view;

public final class XController {

    /** Where the x labels go: none, or under the chart. */
    public enum LabelPosition {
        NONE, OUTSIDE
    }

    private XController() {
    }
}
