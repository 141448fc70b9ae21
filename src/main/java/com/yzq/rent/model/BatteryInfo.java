/*
 * Holds the fields of a single battery record, with a plain setter and getter per field and no
 * logic of its own; because it is Serializable, a whole instance can be put into an Intent or
 * Bundle.
 */
package com.yzq.rent.model;

import java.io.Serializable;

public class BatteryInfo implements Serializable {

    /**
     * Field names mirror snake_case keys; Gson, which the network layer uses, binds fields by
     * name, so renaming a field changes the key it reads. Unset ints read as 0.
     */
    private int id, version, group_id, user_id, battery_level;
    /**
     * Unset flags read as false; their getters use the get prefix, getVisibly and getIs_rented,
     * rather than is.
     */
    private boolean visibly, is_rented;
    /**
     * Times are kept as raw strings with no parsing here, and unset strings stay null.
     */
    private String created, updated, bms_id, startline, deadline, battery_code;
    private double battery_rent_price;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getCreated() {
        return created;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getUpdated() {
        return updated;
    }

    public void setVisibly(boolean visibly) {
        this.visibly = visibly;
    }

    public boolean getVisibly() {
        return visibly;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setBms_id(String bms_id) {
        this.bms_id = bms_id;
    }

    public String getBms_id() {
        return bms_id;
    }

    public void setIs_rented(boolean is_rented) {
        this.is_rented = is_rented;
    }

    public boolean getIs_rented() {
        return is_rented;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setStartline(String startline) {
        this.startline = startline;
    }

    public String getStartline() {
        return startline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public String getDeadline() {
        return deadline;
    }

    /**
     * No range is enforced: any int, including a negative one, is stored as given.
     */
    public void setBattery_level(int battery_level) {
        this.battery_level = battery_level;
    }

    public int getBattery_level() {
        return battery_level;
    }

    public void setBattery_code(String battery_code) {
        this.battery_code = battery_code;
    }

    public String getBattery_code() {
        return battery_code;
    }

    public void setBattery_rent_price(double battery_rent_price) {
        this.battery_rent_price = battery_rent_price;
    }

    public double getBattery_rent_price() {
        return battery_rent_price;
    }
}
