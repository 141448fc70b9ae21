/*
 * Draws a riding route on an AMap map as a start marker, an end marker and one polyline. The
 * constructor flattens the start point, every step's polyline points in order, and the end point
 * into one list. addToMap and zoomToSpan both work from that list. The created map objects are
 * kept so removeFromMap can take them off again.
 */
package com.yzq.rent.route;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideStep;

import java.util.ArrayList;
import java.util.List;

/**
 * 骑行路线图层：起点、终点标记和沿途折线
 */
public class RouteOverlay {

    private final AMap map;
    /**
     * Ordered route points. The first is always the start and the last the end, so the list always
     * has at least two entries.
     */
    private final List<LatLng> points = new ArrayList<>();
    private Marker startMarker, endMarker;
    private Polyline polyline;

    public RouteOverlay(Context context, AMap map, RidePath path, LatLonPoint start, LatLonPoint end) {
        this.map = map;
        points.add(toLatLng(start));
        // Step polylines are appended in step order, so the line runs continuously from start to
        // end.
        for (RideStep step : path.getSteps()) {
            for (LatLonPoint point : step.getPolyline()) {
                points.add(toLatLng(point));
            }
        }
        points.add(toLatLng(end));
    }

    public void addToMap() {
        startMarker = map.addMarker(new MarkerOptions().position(points.get(0)).title("起点"));
        endMarker = map.addMarker(new MarkerOptions().position(points.get(points.size() - 1)).title("终点"));
        polyline = map.addPolyline(new PolylineOptions().addAll(points).color(Color.parseColor("#1E90FF")).width(12f));
    }

    /**
     * 移除本图层画上的标记和折线（未画过时什么也不做）
     */
    public void removeFromMap() {
        // addToMap sets all three objects together, so startMarker alone shows whether the overlay
        // is drawn. Nulling them makes a repeated call do nothing.
        if (startMarker != null) {
            startMarker.remove();
            endMarker.remove();
            polyline.remove();
            startMarker = null;
            endMarker = null;
            polyline = null;
        }
    }

    /**
     * 移动镜头，使整条路线可见
     */
    public void zoomToSpan() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        // The second argument is the padding left around the route's bounding box.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
    }

    private static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
