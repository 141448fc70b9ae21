/*
 * Groups the battery and bike deposit amounts with the battery records and the bike they cover; it
 * is Serializable, so it can travel whole in an Intent, provided BatteryInfo and Bike are
 * Serializable too.
 */
package com.yzq.rent.model;

import java.io.Serializable;
import java.util.ArrayList;

public class DepositInfo implements Serializable {

    private double battery_deposit, bike_deposit;//押金
    /**
     * Stays null until set, so callers must check before iterating.
     */
    private ArrayList<BatteryInfo> battery_list;
    private Bike bike;

    public void setBattery_deposit(double battery_deposit) {
        this.battery_deposit = battery_deposit;
    }

    public double getBattery_deposit() {
        return battery_deposit;
    }

    public void setBike_deposit(double bike_deposit) {
        this.bike_deposit = bike_deposit;
    }

    public double getBike_deposit() {
        return bike_deposit;
    }

    public void setBattery_list(ArrayList<BatteryInfo> battery_list) {
        this.battery_list = battery_list;
    }

    public ArrayList<BatteryInfo> getBattery_list() {
        return battery_list;
    }

    public void setBike(Bike bike) {
        this.bike = bike;
    }

    public Bike getBike() {
        return bike;
    }
}
