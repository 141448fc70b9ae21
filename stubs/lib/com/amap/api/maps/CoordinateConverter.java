/* Stand-in for AMap's CoordinateConverter (AMap map SDK, not served by any registry): the stand-in map
 * draws every coordinate system alike, so converting gives the same point back. */
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

public class CoordinateConverter {
    private LatLng source;

    public CoordinateConverter(Context context) {
    }

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng latLng) {
        source = latLng;
        return this;
    }

    /**
     * AMap turns a GPS (WGS-84) point into its GCJ-02 map coordinates; this stub returns it
     * unchanged.
     */
    public LatLng convert() {
        return source;
    }

    public enum CoordType {
        GPS
    }
}
