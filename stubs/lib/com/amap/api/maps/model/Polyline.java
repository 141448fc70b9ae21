/* Stand-in for AMap's Polyline (AMap map SDK, not served by any registry): a line that AMap.addPolyline put on the map. */
package com.amap.api.maps.model;

import android.view.View;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private final List<Polyline> polylines;
    private final View mapView;

    /** Made by AMap.addPolyline, which passes its line list and its view. */
    public Polyline(PolylineOptions options, List<Polyline> polylines, View mapView) {
        this.options = options;
        this.polylines = polylines;
        this.mapView = mapView;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public PolylineOptions getOptions() {
        return options;
    }

    public void remove() {
        polylines.remove(this);
        mapView.invalidate();
    }
}
