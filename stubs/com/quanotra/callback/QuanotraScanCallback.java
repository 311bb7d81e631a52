/*
 * Stand-in for the wristband SDK's scan callback (the SDK drives a device and is not rebuilt
 * here): hears each wristband that a scan finds.
 */
package com.quanotra.callback;

import com.quanotra.ble.QuanotraBleDevice;

public interface QuanotraScanCallback {

    public void didScanDevice(QuanotraBleDevice device);
}
