/*
 * Holds one user's profile as a mutable record: the constructor copies each of its eleven
 * arguments into the matching public field, and callers then read or change those fields directly.
 */
package com.quanotra.ble;

import java.util.Date;

public class QuanotraUserInfo {

    public long           id;
    public String           mName;
    public String           mSN;
    public Date             mBirthday;
    public GenderTypeEnum   mGender;
    public int              mTimeFormat;
    public int              mDateFormat;
    public int              mWaveFilter;
    public Date             mRegisterTime;
    public float            mHeight;
    public float            mWeight;

    /**
     * Assigns the arguments in order with no checks, so a null name, date or gender is stored
     * exactly as given.
     */
    public QuanotraUserInfo(long id, String name, String sn, Date birthday, GenderTypeEnum gender, int timeFormat, int dateFormat, int waveFilter, Date registerTime, float height, float weight)
    {
        this.id = id;
        this.mName = name;
        this.mSN = sn;
        this.mBirthday = birthday;
        this.mGender = gender;
        this.mTimeFormat = timeFormat;
        this.mDateFormat = dateFormat;
        this.mWaveFilter = waveFilter;
        this.mRegisterTime = registerTime;
        this.mHeight = height;
        this.mWeight = weight;
    }
}
