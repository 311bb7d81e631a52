/*
 * Keeps two boolean flags in one preferences file for the personal and professional versions. A
 * version counts as set when either flag is true.
 */
package com.valranix.general.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The version (personal or professional) chosen on this phone, kept in preferences.
 */
public class VersionUtil {

    private static final String PREFERENCE_VERSION = "preference_version";
    private static final String KEY_PROFESSIONAL = "professional";
    private static final String KEY_PERSONAL = "personal";

    private SharedPreferences sharedPref;

    public VersionUtil(Context context) {
        sharedPref = context.getSharedPreferences(PREFERENCE_VERSION, Context.MODE_PRIVATE);
    }

    public boolean isProVersion() {
        // false when nothing has been saved, so a fresh install has no version set.
        return sharedPref.getBoolean(KEY_PROFESSIONAL, false);
    }

    public boolean isPersonalVersion() {
        return sharedPref.getBoolean(KEY_PERSONAL, false);
    }

    public boolean isVersionSet() {
        // Each setter only sets its own flag and never clears the other, so both can be true.
        // UploadUtil checks the professional flag first.
        return isProVersion() || isPersonalVersion();
    }

    public void setProVersion() {
        // apply writes in the background, but the in-memory value changes at once, so a read right
        // after sees it.
        sharedPref.edit().putBoolean(KEY_PROFESSIONAL, true).apply();
    }

    public void setPersonalVersion() {
        sharedPref.edit().putBoolean(KEY_PERSONAL, true).apply();
    }
}
