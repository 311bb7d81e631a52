/*
 * Holds one record's identity details, source device, file name and sync time as public mutable
 * fields, plus an upload flag that callers change after construction.
 */
package com.valranix.general;

import java.util.Date;

public class Activity {
    public String idNumber;
    public String name;
    public String sex;
    public String birthday;
    public String deviceName;
    public String filename;
    public Date syncTime;
    /**
     * The constructor never sets this, so every new instance starts as not uploaded.
     */
    public boolean isUploaded = false;

    public Activity(String _idNumber, String _name, String _sex, String _birthday,
                    String _deviceName, String _filename, Date _sync_time) {
        // Arguments are stored as given, without null checks or parsing.
        this.idNumber = _idNumber;
        this.name = _name;
        this.sex = _sex;
        this.birthday = _birthday;
        this.deviceName = _deviceName;
        this.filename = _filename;
        this.syncTime = _sync_time;
    }
}
