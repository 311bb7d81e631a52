package com.quanotra.callback;

import com.quanotra.ble.ECGRawInfo;

/**
 * Every method reports java.lang.Error, not QuanotraError, because no import replaces it.
 */
public interface QuanotraGetECGRawDataCallback {

    public void didGetECGRawDataBegin(int maxIdx, Error error);
    public void didGetECGRawDataFinished(Error error);
    public void didGetECGRawDataReceived(int dataIdx, ECGRawInfo dataRaw, Error error);
}
