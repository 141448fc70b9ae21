/* Stand-in for AMap's CameraUpdate (AMap map SDK, not served by any registry): a camera move that
 * AMap.moveCamera or animateCamera applies, made by CameraUpdateFactory. */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MIN_ZOOM = 3;
    private static final float MAX_ZOOM = 19;

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move, for a map view of the given size. */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (position != null) {
            return position;
        }
        // The bounds' centre, zoomed so the box fits inside the view less the padding.
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double scale = Math.min(Math.max(width - 2 * padding, 1) / ((east - west) * 256),
                Math.max(height - 2 * padding, 1) / ((south - north) * 256));
        float zoom = (float) Math.min(MAX_ZOOM, Math.max(MIN_ZOOM, Math.log(scale) / Math.log(2)));
        LatLng target = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return new CameraPosition(target, zoom, current.tilt, current.bearing);
    }
}
