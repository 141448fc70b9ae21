/* Stand-in for AMap's RideRouteResult (AMap search SDK, not served by any registry): a ride route search's paths between its two points. */
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class RideRouteResult {
    private final LatLonPoint startPos;
    private final LatLonPoint targetPos;
    private final List<RidePath> paths = new ArrayList<>();

    RideRouteResult(LatLonPoint startPos, LatLonPoint targetPos, RidePath path) {
        this.startPos = startPos;
        this.targetPos = targetPos;
        paths.add(path);
    }

    public List<RidePath> getPaths() {
        return paths;
    }

    public LatLonPoint getStartPos() {
        return startPos;
    }

    public LatLonPoint getTargetPos() {
        return targetPos;
    }
}
