/* Stand-in for AMap's Marker (AMap map SDK, not served by any registry): a marker that AMap.addMarker
 * put on the map. */
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private MarkerOptions options;

    /** Made by AMap.addMarker, which passes its marker list. */
    public Marker(MarkerOptions options, List<Marker> markers) {
        this.options = options;
        this.markers = markers;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public void setMarkerOptions(MarkerOptions options) {
        this.options = options;
    }

    public void remove() {
        markers.remove(this);
    }
}
