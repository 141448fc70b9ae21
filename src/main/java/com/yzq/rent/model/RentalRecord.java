/*
 * Holds one rental payment entry: its time, a code, whether it was for a bike, whether it extended
 * an earlier rental, and the rent amount; it is Serializable so it can be passed between screens.
 */
package com.yzq.rent.model;

import java.io.Serializable;

public class RentalRecord implements Serializable {

    private int id;     //编号
    private String time;    //租赁时间
    private String code;
    private boolean bike;   //是否是车辆
    private boolean extendRental;   //是否是延租
    private double rental;  //租金

    /**
     * Argument order differs from field order: time comes after code, and rental comes before
     * extendRental, so the two booleans sit on either side of the amount and a swapped pair still
     * compiles.
     */
    public RentalRecord(int id, String code, String time, boolean bike, double rental, boolean extendRental) {
        this.id = id;
        this.code = code;
        this.time = time;
        this.bike = bike;
        this.rental = rental;
        this.extendRental = extendRental;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setBike(boolean bike) {
        this.bike = bike;
    }

    public boolean isBike() {
        return bike;
    }

    public void setExtendRental(boolean extendRental) {
        this.extendRental = extendRental;
    }

    public boolean isExtendRental() {
        return extendRental;
    }

    public void setRental(double rental) {
        this.rental = rental;
    }

    public double getRental() {
        return rental;
    }
}
