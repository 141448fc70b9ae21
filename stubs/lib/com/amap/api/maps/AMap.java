/* Stand-in for AMap's AMap (AMap map SDK, not served by any registry; no map renderer here): the model
 * behind a MapView stand-in. It keeps the camera, the markers and lines added to it and my location
 * from its LocationSource, and calls the listeners set on it. */
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int LOCATION_TYPE_LOCATE = 1;

    /** How near, in pixels, a tap must come to a marker without an icon to hit it. */
    private static final int TOUCH_SLOP = 24;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    // Until the code moves it, the camera looks at Beijing at city zoom.
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(39.909, 116.397), 10, 0, 0);
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private Location myLocation;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    private final LocationSource.OnLocationChangedListener myLocationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                }
            };

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, view.getWidth(), view.getHeight());
    }

    public void setLocationSource(LocationSource locationSource) {
        this.locationSource = locationSource;
    }

    /** Turning the layer on activates the LocationSource; turning it off deactivates it. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (locationSource == null) {
            return;
        }
        if (enabled) {
            locationSource.activate(myLocationListener);
        } else {
            locationSource.deactivate();
        }
    }

    /** The stand-in shows my location and never moves the camera after it, whatever the type. */
    public void setMyLocationType(int type) {
    }

    /** The stand-in draws nothing, so the style is not kept. */
    public void setMyLocationStyle(MyLocationStyle style) {
    }

    /** The last location the LocationSource passed to the map, or null before the first. */
    public Location getMyLocation() {
        return myLocation;
    }

    /** The stand-in has nothing to load, so the listener is called as soon as the main thread is free. */
    public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onMapLoaded();
            }
        });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition, view.getWidth(), view.getHeight());
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(cameraPosition);
            cameraChangeListener.onCameraChangeFinish(cameraPosition);
        }
    }

    /** The stand-in does not animate: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The stand-in does not animate: the camera moves at once (every caller passes no callback). */
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** MapView.onResume: the my-location layer, if on, activates its LocationSource again. */
    void resume() {
        if (myLocationEnabled && locationSource != null) {
            locationSource.activate(myLocationListener);
        }
    }

    /** A tap on the view: the topmost marker under it goes to the marker listener, else the map listener. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (iconBounds(marker.getOptions(), projection).contains((int) x, (int) y)) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    private Bitmap bitmap(BitmapDescriptor icon) {
        return icon == null ? null : icon.getBitmap(view.getResources());
    }

    /** Where a marker's icon lies on the view: its anchor on the marker's position. */
    private Rect iconBounds(MarkerOptions options, Projection projection) {
        Point point = projection.toScreenLocation(options.getPosition());
        Bitmap bitmap = bitmap(options.getIcon());
        int width = bitmap == null ? TOUCH_SLOP * 2 : bitmap.getWidth();
        int height = bitmap == null ? TOUCH_SLOP * 2 : bitmap.getHeight();
        int left = point.x - Math.round(options.getAnchorU() * width);
        int top = point.y - Math.round(options.getAnchorV() * height);
        return new Rect(left, top, left + width, top + height);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /**
     * Empty in this stub, whereas AMap's CancelableCallback declares onFinish and onCancel, which
     * the map calls when an animation ends or is interrupted.
     */
    public interface CancelableCallback {
    }
}
