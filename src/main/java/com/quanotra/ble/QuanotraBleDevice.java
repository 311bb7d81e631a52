/*
 * Describes a BLE device by name, MAC address and type string.
 */
package com.quanotra.ble;

public class QuanotraBleDevice {
    public String mStrName;
    public String mStrMacAddr;
    public String mStrType;
    /**
     * The constructor does not set this, so it stays null until assigned.
     */
    public String mStrFWVersion;

    public QuanotraBleDevice(String name, String addr, String type)
    {
        mStrName=name;
        mStrMacAddr=addr;
        mStrType=type;
    }
}
