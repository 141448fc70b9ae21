/* Stand-in for AMap's MarkerOptions (AMap map SDK, not served by any registry): a marker's place, icon and anchor. */
package com.amap.api.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /**
     * The title is dropped here, while AMap's options keep it for the marker's info window.
     */
    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    /** The stand-in map has no dragging. */
    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    /** The stand-in map draws GPS and map coordinates alike. */
    public MarkerOptions setGps(boolean gps) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }
}
