/*
 * Unified payment order with getters only. RepairListFragment parses it from a response and reads
 * only unified_order_no to open the order screen.
 */
package com.yzq.rent.model;

import java.io.Serializable;

public class Payment implements Serializable {

    private int order_status;   //0 待支付，1 已支付，2 已取消
    private String unified_order_no, created, description;
    private double amount;

    public int getOrder_status() {
        return order_status;
    }

    public String getUnified_order_no() {
        return unified_order_no;
    }

    public String getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public double getAmount() {
        return amount;
    }
}
