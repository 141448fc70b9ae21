/*
 * Holds one staff member's profile and workload figures: identity and contact fields, a grade, a
 * role and a superior id, platform and device-token strings, a task id, and counts of batteries,
 * bikes and service orders. Accessors are plain getters and setters with no validation, and the
 * class is Serializable so a whole profile can be passed between screens.
 */
package com.yzq.rent.model;

import java.io.Serializable;

public class StaffInfo implements Serializable {

    /**
     * The counters come in pairs: battery_amount with rented_battery_amount, bike_amount with
     * rented_bike_amount, and processing_service_amount with finished_service_amount. Nothing here
     * relates the two counts in a pair or keeps any count non-negative.
     */
    private int id, version, group_id, grade, role, superior_id, task_id, battery_amount, bike_amount, rented_battery_amount, rented_bike_amount, processing_service_amount, finished_service_amount;
    private boolean visibly;
    /**
     * All strings stay null until set, and created and updated are raw strings, not parsed dates.
     */
    private String created, updated, phone, platform, device_token, name;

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

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public int getGrade() {
        return grade;
    }

    /**
     * role and grade are ints with no meaning assigned in this class; unset, they read as 0.
     */
    public void setRole(int role) {
        this.role = role;
    }

    public int getRole() {
        return role;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public int getGroup_id() {
        return group_id;
    }

    /**
     * superior_id is a plain int with no link to another StaffInfo instance, and a record without
     * it holds 0.
     */
    public void setSuperior_id(int superior_id) {
        this.superior_id = superior_id;
    }

    public int getSuperior_id() {
        return superior_id;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPlatform() {
        return platform;
    }

    public void setDevice_token(String device_token) {
        this.device_token = device_token;
    }

    public String getDevice_token() {
        return device_token;
    }

    /**
     * task_id is a single int, so one profile records one task id at a time.
     */
    public void setTask_id(int task_id) {
        this.task_id = task_id;
    }

    public int getTask_id() {
        return task_id;
    }

    public void setBattery_amount(int battery_amount) {
        this.battery_amount = battery_amount;
    }

    public int getBattery_amount() {
        return battery_amount;
    }

    public void setBike_amount(int bike_amount) {
        this.bike_amount = bike_amount;
    }

    public int getBike_amount() {
        return bike_amount;
    }

    public void setRented_battery_amount(int rented_battery_amount) {
        this.rented_battery_amount = rented_battery_amount;
    }

    public int getRented_battery_amount() {
        return rented_battery_amount;
    }

    public void setRented_bike_amount(int rented_bike_amount) {
        this.rented_bike_amount = rented_bike_amount;
    }

    public int getRented_bike_amount() {
        return rented_bike_amount;
    }

    public void setProcessing_service_amount(int processing_service_amount) {
        this.processing_service_amount = processing_service_amount;
    }

    public int getProcessing_service_amount() {
        return processing_service_amount;
    }

    public void setFinished_service_amount(int finished_service_amount) {
        this.finished_service_amount = finished_service_amount;
    }

    public int getFinished_service_amount() {
        return finished_service_amount;
    }
}
