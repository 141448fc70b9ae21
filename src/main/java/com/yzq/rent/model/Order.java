/*
 * Order record with getters only and fields named like snake_case keys. order_type and
 * order_identity_type are integer codes whose meanings are noted beside them. lease counts months.
 */
package com.yzq.rent.model;

import java.io.Serializable;

public class Order implements Serializable {

    private int order_type;             //1 押金，2 租金
    private int order_identity_type;    //1 车辆，2 电池
    private int lease;                  //租期（月）
    private String identity_code;
    private double identity_rent, amount;

    public int getOrder_type() {
        return order_type;
    }

    public int getOrder_identity_type() {
        return order_identity_type;
    }

    public int getLease() {
        return lease;
    }

    public String getIdentity_code() {
        return identity_code;
    }

    public double getIdentity_rent() {
        return identity_rent;
    }

    public double getAmount() {
        return amount;
    }
}
