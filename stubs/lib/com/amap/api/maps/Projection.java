/* Stand-in for AMap's Projection (AMap map SDK, not served by any registry): screen pixels of the map
 * view and coordinates, in Web Mercator at the camera's zoom (256 pixels for the world at zoom 0),
 * the camera target at the view's centre. */
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /**
     * Tilt and bearing are ignored here, so for a rotated or tilted camera AMap's projection gives
     * other pixels than this one.
     */
    public Point toScreenLocation(LatLng latLng) {
        double world = worldSize(camera.zoom);
        return new Point((int) Math.round((x(latLng.longitude) - x(camera.target.longitude)) * world + width / 2.0),
                (int) Math.round((y(latLng.latitude) - y(camera.target.latitude)) * world + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double world = worldSize(camera.zoom);
        double x = x(camera.target.longitude) + (point.x - width / 2.0) / world;
        double y = y(camera.target.latitude) + (point.y - height / 2.0) / world;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** Longitude as a share of the world's width, 0 at 180 W. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a share of the world's height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
