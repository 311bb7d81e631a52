/*
 * Holds one wristband activity entry in public fields set once by the constructor; BluetoothUtil
 * writes each entry as one line of the activity file.
 */
package com.quanotra.ble;

/**
 * One activity entry of the wristband: its time, step count and heart rate.
 */
public class QuanotraActivityData {
    public long mTime;
    public int mStep;
    public int mHeartRate;

    public QuanotraActivityData(long time, int step, int heartRate)
    {
        mTime=time;
        mStep=step;
        mHeartRate=heartRate;
    }
}
