/* Stand-in for AMap's MyLocationStyle (AMap map SDK, not served by any registry): how the map draws where I am;
 * the stand-in map draws nothing, so the style keeps nothing. */
package com.amap.api.maps.model;

public class MyLocationStyle {
    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        return this;
    }
}
