/* Stand-in for AMap's RegeocodeQuery (AMap search SDK, not served by any registry): the point to find an address for. */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private final LatLonPoint point;

    /** The radius and the coordinate type change nothing in the stand-in: Geocoder takes only the point. */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
