/*
 * Holds battery percentages for the left earbud, right earbud and case, plus a flag saying whether
 * any reading has been stored. The no-argument constructor starts everything at UNKNOWN_CHARGE
 * with the flag set, and update stores a reading and clears it. The three-int equals lets callers
 * check whether a new reading differs from the stored one.
 */
package com.dravilor.podscontrol.struct;

public class DeviceInfo {
    /**
     * Sentinel -1, outside the 0–100 percentage range.
     */
    public static int UNKNOWN_CHARGE = -1;

    private int chargeOfLeft;//左耳的电量百分比
    private int chargeOfRight;//右耳的电量百分比
    private int chargeOfCase;//盒子电量百分比
    /**
     * True only until the first update call.
     */
    private boolean unknown;

    public DeviceInfo() {
        this.chargeOfLeft = this.chargeOfRight = this.chargeOfCase = UNKNOWN_CHARGE;
        this.unknown = true;
    }

    public DeviceInfo(int chargeOfLeft, int chargeOfRight, int chargeOfCase) {
        update(chargeOfLeft, chargeOfRight, chargeOfCase);
    }

    public void update(int chargeOfLeft, int chargeOfRight, int chargeOfCase) {
        this.chargeOfLeft = chargeOfLeft;
        this.chargeOfRight = chargeOfRight;
        this.chargeOfCase = chargeOfCase;
        this.unknown = false;
    }

    public int getChargeOfLeft() {
        return chargeOfLeft;
    }

    public int getChargeOfRight() {
        return chargeOfRight;
    }

    public int getChargeOfCase() {
        return chargeOfCase;
    }

    /**
     * An overload, not Object.equals; while unknown it returns false, so new
     * DeviceInfo().equals(-1, -1, -1) is false and the first reading always counts as a change.
     */
    public boolean equals(int chargeOfLeft, int chargeOfRight, int chargeOfCase) {
        return !unknown && chargeOfLeft == this.chargeOfLeft && chargeOfRight == this.chargeOfRight && chargeOfCase == this.chargeOfCase;
    }
}
