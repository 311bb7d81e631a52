/*
 * Holds one saved ECG record; FileUtil.saveRecord builds it from the record's start time, file
 * name, note and mean heart rate and adds it to the record storage.
 */
package com.valranix.general;

import java.util.Date;

public class Record {
    public Date startTime;
    public String resultFilename;
    public String note;
    public int meanHR;
    /**
     * Not set by the constructor, so every new record starts as not uploaded.
     */
    public boolean isUploaded = false;

    public Record(Date _startTime, String _resultFilename, String _note, int _meanHR) {
        this.startTime = _startTime;
        this.resultFilename = _resultFilename;
        this.note = _note;
        this.meanHR = _meanHR;
    }
}
