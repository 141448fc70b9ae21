/*
 * Holds one user record as plain fields with matching getters and setters, and does no validation
 * or conversion of its own. UserDbHelper stores and loads these objects through UserDao, looking
 * them up by id. Implementing Serializable lets whole instances pass through Java serialization,
 * so the field set and the fixed version id below must change together.
 */
package com.yzq.rent.db;

import java.io.Serializable;

public class User implements Serializable{

    /**
     * Pinning the id keeps the serialized form readable across rebuilds of this class; changing
     * the value makes objects serialized earlier fail to deserialize with InvalidClassException.
     */
    static final long serialVersionUID = 42L;

    /**
     * Acts as the lookup key: loadUserById filters on UserDao.Properties.Id, and saveUser copies
     * it into preferences under "user_id". The no-arg constructor leaves it at 0.
     */
    private int id;

    /**
     * Timestamps are kept as raw strings; nothing here parses or compares them, so their format is
     * whatever the caller supplies.
     */
    private String created;
    private String updated;
    private String phone;
    private String username;
    private String real_name;
    private String portrait_url;
    /**
     * Both flags default to false when the no-arg constructor is used.
     */
    private boolean identity_verified;
    private boolean is_blocked;
    /**
     * Deposits are stored as plain doubles with no rounding, and default to 0.0.
     */
    private double bike_deposit;
    private double battery_deposit;
    private int group_id;
    private String device_token;
    private boolean push_enable;

    /**
     * Assigns each argument to the field of the same name, in declaration order. Several
     * neighbouring parameters share a type (the strings, the two deposits, the two booleans), so
     * swapping arguments at a call site still compiles and silently stores values in the wrong
     * fields.
     */
    public User(int id, String created, String updated, String phone,
            String username, String real_name, String portrait_url,
            boolean identity_verified, boolean is_blocked, double bike_deposit,
            double battery_deposit, int group_id, String device_token,
            boolean push_enable) {
        this.id = id;
        this.created = created;
        this.updated = updated;
        this.phone = phone;
        this.username = username;
        this.real_name = real_name;
        this.portrait_url = portrait_url;
        this.identity_verified = identity_verified;
        this.is_blocked = is_blocked;
        this.bike_deposit = bike_deposit;
        this.battery_deposit = battery_deposit;
        this.group_id = group_id;
        this.device_token = device_token;
        this.push_enable = push_enable;
    }

    /**
     * Leaves every field at its Java default: 0 for ints, 0.0 for doubles, false for booleans and
     * null for strings.
     */
    public User() {
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCreated() {
        return this.created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return this.updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getReal_name() {
        return this.real_name;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public String getPortrait_url() {
        return this.portrait_url;
    }

    public void setPortrait_url(String portrait_url) {
        this.portrait_url = portrait_url;
    }

    /**
     * Boolean getters use the get prefix, not is, to mirror the field names; renaming them breaks
     * every caller that uses these names.
     */
    public boolean getIdentity_verified() {
        return this.identity_verified;
    }

    public void setIdentity_verified(boolean identity_verified) {
        this.identity_verified = identity_verified;
    }

    public boolean getIs_blocked() {
        return this.is_blocked;
    }

    public void setIs_blocked(boolean is_blocked) {
        this.is_blocked = is_blocked;
    }

    public double getBike_deposit() {
        return this.bike_deposit;
    }

    public void setBike_deposit(double bike_deposit) {
        this.bike_deposit = bike_deposit;
    }

    public double getBattery_deposit() {
        return this.battery_deposit;
    }

    public void setBattery_deposit(double battery_deposit) {
        this.battery_deposit = battery_deposit;
    }

    public int getGroup_id() {
        return this.group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public String getDevice_token() {
        return this.device_token;
    }

    public void setDevice_token(String device_token) {
        this.device_token = device_token;
    }

    public boolean getPush_enable() {
        return this.push_enable;
    }

    public void setPush_enable(boolean push_enable) {
        this.push_enable = push_enable;
    }
}
