/*
 * Carries one service order as a flat set of fields: who asked for it, which bike and group it
 * concerns, where and when it is to be served, its type and status, the staff id, the rating left
 * afterwards and the amount. Every field has a plain getter and setter with no checks, and the
 * class is Serializable so a whole order can be passed between screens.
 */
package com.yzq.rent.model;

import java.io.Serializable;

public class ServiceOrder implements Serializable {

    /**
     * All ids and codes are ints that read as 0 when never set, so 0 cannot be told apart from a
     * missing value; service_type and service_status hold codes whose meanings are not defined in
     * this class.
     */
    private int id, version, user_id, bike_id, group_id, service_type, service_status, attitude_stars, speed_stars, staff_id, service_order_id;
    private boolean visibly;
    /**
     * lng and lat are separate doubles, also 0 when unset, and amount is a double with no currency
     * or rounding applied here.
     */
    private double lng, lat, amount;
    /**
     * created, updated and reserved_time are raw strings, not parsed dates; formatted_address is
     * stored alongside the coordinates, and nothing here keeps the two in step.
     */
    private String created, updated, subject, description, formatted_address, reserved_time, phone, appraisal;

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

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setBike_id(int bike_id) {
        this.bike_id = bike_id;
    }

    public int getBike_id() {
        return bike_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setService_type(int service_type) {
        this.service_type = service_type;
    }

    public int getService_type() {
        return service_type;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLng() {
        return lng;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLat() {
        return lat;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setReserved_time(String reserved_time) {
        this.reserved_time = reserved_time;
    }

    public String getReserved_time() {
        return reserved_time;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setService_status(int service_status) {
        this.service_status = service_status;
    }

    public int getService_status() {
        return service_status;
    }

    public void setAppraisal(String appraisal) {
        this.appraisal = appraisal;
    }

    public String getAppraisal() {
        return appraisal;
    }

    /**
     * Star counts are stored as given; no bounds are enforced, so any int is accepted.
     */
    public void setAttitude_stars(int attitude_stars) {
        this.attitude_stars = attitude_stars;
    }

    public int getAttitude_stars() {
        return attitude_stars;
    }

    public void setSpeed_stars(int speed_stars) {
        this.speed_stars = speed_stars;
    }

    public int getSpeed_stars() {
        return speed_stars;
    }

    public void setStaff_id(int staff_id) {
        this.staff_id = staff_id;
    }

    public int getStaff_id() {
        return staff_id;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * service_order_id is a separate field from id, and neither setter touches the other.
     */
    public void setService_order_id(int service_order_id) {
        this.service_order_id = service_order_id;
    }

    public int getService_order_id() {
        return service_order_id;
    }
}
