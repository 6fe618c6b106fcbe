package com.obladex.prometheus.event;

import android.graphics.Point;

/**
 * Asks the navigation bar to change style for a zoomed screen; point is where the reveal starts.
 */
public class ZoomNaviEvent {

    private boolean zoomOut;

    private Point point;

    public boolean isZoomOut() {
        return zoomOut;
    }

    public Point getPoint() {
        return point;
    }

    public void setZoomOut(boolean zoomOut) {
        this.zoomOut = zoomOut;
    }

    public void setPoint(Point point) {
        this.point = point;
    }
}
