/*
 * Plain serializable bean for one device, keyed by its Bluetooth address in the app's storage;
 * lock and pwd travel with it, so a reconnect can hand the stored code to a locked tool.
 */
package com.calmetix.swinger.model;

import java.io.Serializable;

/**
 * A bound laser tool. Travels as an Intent extra and is stored with Gson.
 */
public class Device implements Serializable {
    private String address;
    private String name;
    private int type;
    /**
     * Paired with pwd: a locked device gets its stored code written after it links.
     */
    private boolean lock;
    private String pwd;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
