/*
 * Describes one rental period: a code, start and end times, a flag marking whether it concerns a
 * bike, and the renting user. All six are set at once through the constructor and can be changed
 * afterwards through setters.
 */
package com.yzq.rent.model;

import java.io.Serializable;

public class RentalPeriod implements Serializable {

    private int id;
    private String code;
    private String startline;//起始时间
    private String deadline;//结束时间
    /**
     * Accessed through setBike and isBike, not setIsBike and getIsBike.
     */
    private boolean isBike;//类别
    private int user_id;//用户ID

    /**
     * There is no no-argument constructor, so every caller supplies all six values in this order.
     */
    public RentalPeriod(int id, String code, String startline, String deadline, boolean isBike, int user_id) {
        this.id = id;
        this.code = code;
        this.startline = startline;
        this.deadline = deadline;
        this.isBike = isBike;
        this.user_id = user_id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStartline(String startline) {
        this.startline = startline;
    }

    public void setBike(boolean bike) {
        isBike = bike;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public String getStartline() {
        return startline;
    }

    public String getCode() {
        return code;
    }

    public int getId() {
        return id;
    }

    public String getDeadline() {
        return deadline;
    }

    public boolean isBike() {
        return isBike;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getUser_id() {
        return user_id;
    }
}
