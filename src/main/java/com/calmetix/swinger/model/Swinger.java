/*
 * Holds one decoded status record. Each two-character bit string from a frame payload is mapped to
 * an enum by a make method, and the caller stores that result through the matching setter.
 * SwingerParseCore.makeObj does this for every field after turning the 4-byte payload into a
 * 32-character binary string. The make methods read no fields and set nothing, so each field stays
 * null until its setter is called. lData and hData keep raw bit substrings instead of an enum.
 */
package com.calmetix.swinger.model;

public class Swinger {
    private Leveling leveling;
    private Hand hand;
    private Warn warn;
    private Tilt tilt;
    private Cal cal;
    private Slope slope;
    private Speed speed;
    private Scan scan;
    private Electricity electricity;
    /**
     * Raw eight-character bit string, taken by the parser from binary positions 16 to 23 and kept
     * undecoded.
     */
    private String lData;
    /**
     * Raw four-character bit string from binary positions 24 to 27, also kept undecoded.
     */
    private String hData;
    private BatteryStatus batteryStatus;

    public Leveling getLeveling() {
        return leveling;
    }

    public void setLeveling(Leveling leveling) {
        this.leveling = leveling;
    }

    public Hand getHand() {
        return hand;
    }

    public void setHand(Hand hand) {
        this.hand = hand;
    }

    public Tilt getTilt() {
        return tilt;
    }

    public void setTilt(Tilt tilt) {
        this.tilt = tilt;
    }

    public Warn getWarn() {
        return warn;
    }

    public void setWarn(Warn warn) {
        this.warn = warn;
    }

    public Cal getCal() {
        return cal;
    }

    public void setCal(Cal cal) {
        this.cal = cal;
    }

    public Slope getSlope() {
        return slope;
    }

    public void setSlope(Slope slope) {
        this.slope = slope;
    }

    public Speed getSpeed() {
        return speed;
    }

    public void setSpeed(Speed speed) {
        this.speed = speed;
    }

    public Scan getScan() {
        return scan;
    }

    public void setScan(Scan scan) {
        this.scan = scan;
    }

    public Electricity getElectricity() {
        return electricity;
    }

    public void setElectricity(Electricity electricity) {
        this.electricity = electricity;
    }

    public String getlData() {
        return lData;
    }

    public void setlData(String lData) {
        this.lData = lData;
    }

    public String gethData() {
        return hData;
    }

    public void sethData(String hData) {
        this.hData = hData;
    }

    public BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(BatteryStatus batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    /**
     * Only "11" means complete; "00", "01", "10" or any other text gives LEVELING_ING. A null bit
     * throws NullPointerException, because equals is called on it, and the same holds for every
     * make method.
     */
    public Leveling makeLeveling(String bit) {
        return bit.equals("11") ? Leveling.LEVELING_COMPLETE : Leveling.LEVELING_ING;
    }

    public Hand makeHand(String bit) {
        return bit.equals("11") ? Hand.HAND : Hand.AUTO;
    }

    public Warn makeWarn(String bit) {
        // Two patterns are told apart: "11" gives OVER and "10" gives TILT, while "00", "01" or
        // anything unmatched gives NORMAL.
        return bit.equals("11") ? Warn.OVER : bit.equals("10") ? Warn.TILT : Warn.NORMAL;
    }

    public Tilt makeTilt(String bit) {
        return bit.equals("11") ? Tilt.START : Tilt.STOP;
    }

    public Cal makeCal(String bit) {
        // Checks run in the order "01", "10", "11", and "00" or any unmatched text falls through
        // to CLOSE; makeSlope and makeScan use the same order with their own constants.
        return bit.equals("01") ? Cal.X : bit.equals("10") ? Cal.Y : bit.equals("11") ? Cal.Z : Cal.CLOSE;
    }

    public Slope makeSlope(String bit) {
        return bit.equals("01") ? Slope.X : bit.equals("10") ? Slope.Y : bit.equals("11") ? Slope.Z : Slope.CLOSE;
    }

    public Speed makeSpeed(String bit) {
        // For example, "10" fails the "01" test and then matches the second test, giving
        // SPEED_300; only an unmatched string or "00" gives SPEED_0.
        return bit.equals("01") ? Speed.SPEED_150 : bit.equals("10") ? Speed.SPEED_300 : bit.equals("11") ? Speed.SPEED_600 : Speed.SPEED_0;
    }

    public Scan makeScan(String bit) {
        return bit.equals("01") ? Scan.SCAN_15 : bit.equals("10") ? Scan.SCAN_30 : bit.equals("11") ? Scan.SCAN_60 : Scan.CLOSE;
    }

    public Electricity makeElectricity(String bit) {
        // "11" and any string matching none of the three tests both give ELECTRICITY_3, so an
        // unexpected slice reads as the highest level rather than EMPTY.
        return bit.equals("00") ? Electricity.EMPTY : bit.equals("01") ? Electricity.ELECTRICITY_1
                : bit.equals("10") ? Electricity.ELECTRICITY_2 : Electricity.ELECTRICITY_3;
    }

    public BatteryStatus makeBatteryStatus(String bit) {
        // "00" and any unmatched text give ALKALINE_CELL; only the three nonzero patterns select a
        // lithium state.
        return bit.equals("01") ? BatteryStatus.LITHIUM_CELL_OUT_CHARGE : bit.equals("10") ? BatteryStatus.LITHIUM_CELL_IN_CHARGE : bit.equals("11") ? BatteryStatus.LITHIUM_CELL_FULL_CHARGE : BatteryStatus.ALKALINE_CELL;
    }

    public enum BatteryStatus {
        ALKALINE_CELL, LITHIUM_CELL_OUT_CHARGE, LITHIUM_CELL_IN_CHARGE, LITHIUM_CELL_FULL_CHARGE
    }

    public enum Electricity {
        EMPTY, ELECTRICITY_1, ELECTRICITY_2, ELECTRICITY_3
    }

    public enum Scan {
        CLOSE, SCAN_15, SCAN_30, SCAN_60
    }

    public enum Speed {
        SPEED_0, SPEED_150, SPEED_300, SPEED_600
    }

    public enum Slope {
        CLOSE, X, Y, Z
    }

    public enum Cal {
        CLOSE, X, Y, Z
    }

    public enum Tilt {
        START, STOP
    }

    public enum Warn {
        OVER, TILT, NORMAL
    }

    public enum Hand {
        HAND, AUTO
    }

    public enum Leveling {
        LEVELING_COMPLETE, LEVELING_ING
    }
}
