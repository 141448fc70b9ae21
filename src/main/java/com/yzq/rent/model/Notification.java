/*
 * Notification record with getters only. notification_identity is an order id or a repair id
 * depending on notification_identity_type, so the type must be checked before the id is used.
 */
package com.yzq.rent.model;

import java.io.Serializable;

public class Notification implements Serializable {

    private int notification_identity_type;    //1 订单，2 维修
    private int notification_identity;         //订单或维修单的id
    private String title, body, created;

    public int getNotification_identity_type() {
        return notification_identity_type;
    }

    public int getNotification_identity() {
        return notification_identity;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getCreated() {
        return created;
    }
}
