/*
 * Bike record with private snake_case fields and getters only; there are no setters or constructor
 * arguments. Values therefore come only from reflective deserialization, otherwise fields keep
 * their defaults. Serializable lets a bike be put in an Intent or Bundle.
 */
package com.yzq.rent.model;

import java.io.Serializable;

public class Bike implements Serializable {

    private int id, user_id, battery_level;
    private boolean is_locked;
    private String bike_code, description, startline, deadline;
    private double bike_rent_price, lat, lng;

    public int getId() {
        return id;
    }

    public int getUser_id() {
        return user_id;
    }

    public int getBattery_level() {
        return battery_level;
    }

    /**
     * Named getIs_locked to match the field is_locked, rather than the usual isLocked form.
     */
    public boolean getIs_locked() {
        return is_locked;
    }

    public String getBike_code() {
        return bike_code;
    }

    public String getDescription() {
        return description;
    }

    public String getStartline() {
        return startline;
    }

    public String getDeadline() {
        return deadline;
    }

    public double getBike_rent_price() {
        return bike_rent_price;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
