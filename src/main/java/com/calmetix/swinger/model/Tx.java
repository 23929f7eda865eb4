/*
 * Holds a decoded status record whose fields start at fixed defaults. TxParseCore.makeObj converts
 * a 4-byte payload to 32 bits and passes two-bit slices from positions 0 to 15 and 28 to 31 to the
 * make methods. It then stores each result through a setter. Positions 16 to 27 are not read, so
 * no field depends on them. Every make method calls equals on its argument, so a null slice throws
 * NullPointerException, and unmatched text yields a fixed fallback value.
 */
package com.calmetix.swinger.model;

public class Tx {
    /**
     * Defaults are the OFF values, ELECTRICITY_3 and LITHIUM_CELL_OUT_CHARGE; an object built with
     * new reports these until a setter replaces them.
     */
    private Hori1 hori1 = Hori1.FRONT_LEFT_OFF;
    private Hori2 hori2 = Hori2.AFTER_RIGHT_OFF;
    private Vert1 vert1 = Vert1.FRONT_LEFT_OFF;
    private Vert2 vert2 = Vert2.AFTER_RIGHT_OFF;
    private React react = React.OFF;
    private Pulse pulse = Pulse.OFF;
    private Lock lock = Lock.OFF;
    private Warn warn = Warn.OFF;
    private Electricity electricity = Electricity.ELECTRICITY_3;
    private BatteryStatus batteryStatus = BatteryStatus.LITHIUM_CELL_OUT_CHARGE;

    public Electricity getElectricity() {
        return electricity;
    }

    public void setElectricity(Electricity electricity) {
        this.electricity = electricity;
    }

    public BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(BatteryStatus batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public Hori1 getHori1() {
        return hori1;
    }

    public void setHori1(Hori1 hori1) {
        this.hori1 = hori1;
    }

    public Hori2 getHori2() {
        return hori2;
    }

    public void setHori2(Hori2 hori2) {
        this.hori2 = hori2;
    }

    public Vert1 getVert1() {
        return vert1;
    }

    public void setVert1(Vert1 vert1) {
        this.vert1 = vert1;
    }

    public Vert2 getVert2() {
        return vert2;
    }

    public void setVert2(Vert2 vert2) {
        this.vert2 = vert2;
    }

    public React getReact() {
        return react;
    }

    public void setReact(React react) {
        this.react = react;
    }

    public Pulse getPulse() {
        return pulse;
    }

    public void setPulse(Pulse pulse) {
        this.pulse = pulse;
    }

    public Lock getLock() {
        return lock;
    }

    public void setLock(Lock lock) {
        this.lock = lock;
    }

    public Warn getWarn() {
        return warn;
    }

    public void setWarn(Warn warn) {
        this.warn = warn;
    }

    public Hori1 makeHori1(String bit) {
        // "10" gives FRONT_ON and "01" gives LEFT_ON, so the high bit goes with the first named
        // side. The explicit "00" test and the final fallback both yield FRONT_LEFT_OFF, so any
        // other text also reads as off.
        return bit.equals("11") ? Hori1.FRONT_LEFT_ON : bit.equals("10") ? Hori1.FRONT_ON : bit.equals("01") ? Hori1.LEFT_ON : bit.equals("00") ? Hori1.FRONT_LEFT_OFF : Hori1.FRONT_LEFT_OFF;
    }

    public Hori2 makeHori2(String bit) {
        // The order differs from makeHori1: "10" gives RIGHT_ON and "01" gives AFTER_ON, so the
        // high bit maps to the second named side.
        return bit.equals("11") ? Hori2.AFTER_RIGHT_ON : bit.equals("10") ? Hori2.RIGHT_ON : bit.equals("01") ? Hori2.AFTER_ON : bit.equals("00") ? Hori2.AFTER_RIGHT_OFF : Hori2.AFTER_RIGHT_OFF;
    }

    public Vert1 makeVert1(String bit) {
        // Same mapping as makeHori1, bit for bit, onto the Vert1 constants.
        return bit.equals("11") ? Vert1.FRONT_LEFT_ON : bit.equals("10") ? Vert1.FRONT_ON : bit.equals("01") ? Vert1.LEFT_ON : bit.equals("00") ? Vert1.FRONT_LEFT_OFF : Vert1.FRONT_LEFT_OFF;
    }

    public Vert2 makeVert2(String bit) {
        // Same mapping as makeHori2: "10" gives RIGHT_ON and "01" gives AFTER_ON.
        return bit.equals("11") ? Vert2.AFTER_RIGHT_ON : bit.equals("10") ? Vert2.RIGHT_ON : bit.equals("01") ? Vert2.AFTER_ON : bit.equals("00") ? Vert2.AFTER_RIGHT_OFF : Vert2.AFTER_RIGHT_OFF;
    }

    public React makeReact(String bit) {
        // Only "11" turns on; "01" and "10" read as OFF, the same as "00". makePulse, makeLock and
        // makeWarn follow this rule.
        return bit.equals("11") ? React.ON : bit.equals("00") ? React.OFF : React.OFF;
    }

    public Pulse makePulse(String bit) {
        return bit.equals("11") ? Pulse.ON : bit.equals("00") ? Pulse.OFF : Pulse.OFF;
    }

    public Lock makeLock(String bit) {
        return bit.equals("11") ? Lock.ON : bit.equals("00") ? Lock.OFF : Lock.OFF;
    }

    public Warn makeWarn(String bit) {
        return bit.equals("11") ? Warn.ON : bit.equals("00") ? Warn.OFF : Warn.OFF;
    }

    public Electricity makeElectricity(String bit) {
        // Same table as Swinger.makeElectricity: "11" and any unmatched string both give
        // ELECTRICITY_3.
        return bit.equals("00") ? Electricity.EMPTY : bit.equals("01") ? Electricity.ELECTRICITY_1 : bit.equals("10") ? Electricity.ELECTRICITY_2 : Electricity.ELECTRICITY_3;
    }

    public BatteryStatus makeBatteryStatus(String bit) {
        // "00" or unmatched text gives ALKALINE_CELL; the three nonzero patterns select lithium
        // states.
        return bit.equals("01") ? BatteryStatus.LITHIUM_CELL_OUT_CHARGE : bit.equals("10") ? BatteryStatus.LITHIUM_CELL_IN_CHARGE : bit.equals("11") ? BatteryStatus.LITHIUM_CELL_FULL_CHARGE : BatteryStatus.ALKALINE_CELL;
    }

    public enum BatteryStatus {
        ALKALINE_CELL, LITHIUM_CELL_OUT_CHARGE, LITHIUM_CELL_IN_CHARGE, LITHIUM_CELL_FULL_CHARGE
    }

    public enum Electricity {
        EMPTY, ELECTRICITY_1, ELECTRICITY_2, ELECTRICITY_3
    }

    /**
     * A two-state type, distinct from the three-state Swinger.Warn, so values of one cannot be
     * assigned to the other.
     */
    public enum Warn {
        ON, OFF
    }

    public enum Lock {
        ON, OFF
    }

    public enum Pulse {
        ON, OFF
    }

    public enum React {
        ON, OFF
    }

    public enum Vert2 {
        AFTER_RIGHT_ON, RIGHT_ON, AFTER_ON, AFTER_RIGHT_OFF
    }

    public enum Vert1 {
        FRONT_LEFT_ON, FRONT_ON, LEFT_ON, FRONT_LEFT_OFF
    }

    public enum Hori2 {
        AFTER_RIGHT_ON, RIGHT_ON, AFTER_ON, AFTER_RIGHT_OFF
    }

    public enum Hori1 {
        FRONT_LEFT_ON, FRONT_ON, LEFT_ON, FRONT_LEFT_OFF
    }
}
