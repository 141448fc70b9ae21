/*
 * Station record with getters only. It holds total and rented counts for bikes and batteries,
 * description and address text, coordinates, and agent as a nested StaffInfo object.
 */
package com.yzq.rent.model;

import java.io.Serializable;

public class Station implements Serializable {

    private int bike_total, bike_rented, battery_total, battery_rented;
    private String description, address;
    private double lat, lng;
    private StaffInfo agent;

    public int getBike_total() {
        return bike_total;
    }

    public int getBike_rented() {
        return bike_rented;
    }

    public int getBattery_total() {
        return battery_total;
    }

    public int getBattery_rented() {
        return battery_rented;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public StaffInfo getAgent() {
        return agent;
    }
}
