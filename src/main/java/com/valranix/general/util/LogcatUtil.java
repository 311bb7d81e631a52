/*
 * Starts a logcat process, filtered to this process id, that writes to logcat.txt under
 * Const.appPath, at most once per process.
 */
package com.valranix.general.util;

import android.os.Process;
import android.util.Log;

import com.valranix.general.Const;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the app's log in a file in the app's folder, started once per process.
 */
public class LogcatUtil {

    private static final String TAG = LogcatUtil.class.getSimpleName();

    private static boolean started = false;

    public static synchronized void start() {
        // The flag is set before exec, so a failed start is not retried later in the same process.
        if (started) return;
        started = true;
        // Makes the folder first, so logcat's -f has a folder to write its file into.
        new File(Const.appPath).mkdirs();
        String logFile = Const.appPath + "logcat.txt";
        try {
            Runtime.getRuntime().exec(new String[]{"logcat", "--pid=" + Process.myPid(), "-f", logFile});
        } catch (IOException e) {
            Log.w(TAG, "logcat not available, the log is not saved: " + e.getMessage());
        }
    }
}
