/* Stand-in for AMap's RidePath (AMap search SDK, not served by any registry): a ride route's length in
 * metres, its time in seconds and its steps. */
package com.amap.api.services.route;

import java.util.List;

public class RidePath {
    private final float distance;
    private final long duration;
    private final List<RideStep> steps;

    RidePath(float distance, long duration, List<RideStep> steps) {
        this.distance = distance;
        this.duration = duration;
        this.steps = steps;
    }

    public List<RideStep> getSteps() {
        return steps;
    }

    public float getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }
}
