/* Stand-in for AMap's Polyline (AMap map SDK, not served by any registry): a line that AMap.addPolyline put on the map. */
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private final List<Polyline> polylines;

    /** Made by AMap.addPolyline, which passes its line list. */
    public Polyline(PolylineOptions options, List<Polyline> polylines) {
        this.options = options;
        this.polylines = polylines;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public void remove() {
        polylines.remove(this);
    }
}
