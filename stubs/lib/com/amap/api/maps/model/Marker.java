/* Stand-in for AMap's Marker (AMap map SDK, not served by any registry): a marker that AMap.addMarker
 * put on the map; it redraws the map view when its options change. */
package com.amap.api.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private final View mapView;
    private MarkerOptions options;

    /** Made by AMap.addMarker, which passes its marker list and its view. */
    public Marker(MarkerOptions options, List<Marker> markers, View mapView) {
        this.options = options;
        this.markers = markers;
        this.mapView = mapView;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public void setMarkerOptions(MarkerOptions options) {
        this.options = options;
        mapView.invalidate();
    }

    public void remove() {
        markers.remove(this);
        mapView.invalidate();
    }
}
