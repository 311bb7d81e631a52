/*
 * Holds an alarm time (hour, minute) and an enabled flag, stored without range checks.
 */
package com.quanotra.ble;

public class QuanotraAlarmData {
    public int mHr;
    public int mMin;
    public boolean mIsEnable;

    public QuanotraAlarmData(int hour, int min, boolean bEnable)
    {
        mHr=hour;
        mMin=min;
        mIsEnable=bEnable;
    }
}
