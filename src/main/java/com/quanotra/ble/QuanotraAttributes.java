/*
 * Holds a time zone enum whose only value is TimeZone_UNKNOWN.
 */
package com.quanotra.ble;

public class QuanotraAttributes {

    public enum ETimeZone {
        TimeZone_UNKNOWN
    }
}
