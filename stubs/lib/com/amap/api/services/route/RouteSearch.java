/* Stand-in for AMap's RouteSearch (AMap search SDK, not served by any registry; AMap's route servers are
 * not here): a ride route is the straight line between its two points, in one step, its time that line
 * at a plain riding speed of 15 km/h. The listener hears it on the main thread, with CODE_AMAP_SUCCESS,
 * or with another code and no result when a point is missing. */
package com.amap.api.services.route;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.Arrays;
import java.util.Collections;

public class RouteSearch {
    private static final double RIDING_METRES_PER_SECOND = 15 / 3.6;
    /** The stand-in's code for a query without a start or an end. */
    private static final int NO_POINT = 1901;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateRideRouteAsyn(final RideRouteQuery query) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LatLonPoint from = query.getFromAndTo().getFrom();
                LatLonPoint to = query.getFromAndTo().getTo();
                if (listener == null) {
                    return;
                }
                if (from == null || to == null) {
                    listener.onRideRouteSearched(null, NO_POINT);
                    return;
                }
                float[] metres = new float[1];
                Location.distanceBetween(from.getLatitude(), from.getLongitude(),
                        to.getLatitude(), to.getLongitude(), metres);
                // One step, the straight line from start to end.
                RidePath path = new RidePath(metres[0], Math.round(metres[0] / RIDING_METRES_PER_SECOND),
                        Collections.singletonList(new RideStep(Arrays.asList(from, to))));
                listener.onRideRouteSearched(new RideRouteResult(from, to, path), AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }
    }

    /** The mode changes nothing in the stand-in. */
    public static class RideRouteQuery {
        private final FromAndTo fromAndTo;

        public RideRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }
    }

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int errorCode);

        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        void onWalkRouteSearched(WalkRouteResult result, int errorCode);

        void onRideRouteSearched(RideRouteResult result, int errorCode);
    }
}
