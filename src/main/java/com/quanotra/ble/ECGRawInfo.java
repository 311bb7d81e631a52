/*
 * Plain data holder for one ECG recording: device name and serial, start and end times, raw and
 * result file names, a note, mean heart rate, a decompression error code, time zone and record
 * serial.
 */
package com.quanotra.ble;

public class ECGRawInfo {
    public String mName;
    public String mSN;
    public long mEcgStartTime;
    public long mEcgEndTime;
    public String mEcgRawFileName;
    public String mEcgResultFileName;
    public String mEcgResultOptFileName;
    public String mEcgNoteMsg;
    public int mEcgMeanHR;
    public int mEcgDecompressError;
    /**
     * The constructor always overwrites this default with its timezone argument, so passing null
     * leaves it null.
     */
    public QuanotraAttributes.ETimeZone mTimeZone = QuanotraAttributes.ETimeZone.TimeZone_UNKNOWN;
    public String mRecordSN;

    /**
     * Copies each argument into its field as given, with no checks.
     */
    public ECGRawInfo(String name, String sn, long starttime, long endtime, String ecgRawFile, String resultfile, String resultOptFile, String note, int hr, int decompressError, QuanotraAttributes.ETimeZone timezone, String recordSN){
        mName=name;
        mSN=sn;
        mEcgStartTime=starttime;
        mEcgEndTime=endtime;
        mEcgRawFileName=ecgRawFile;
        mEcgResultFileName=resultfile;
        mEcgResultOptFileName=resultOptFile;
        mEcgNoteMsg=note;
        mEcgMeanHR=hr;
        mEcgDecompressError=decompressError;
        mTimeZone=timezone;
        mRecordSN=recordSN;
    }
}
