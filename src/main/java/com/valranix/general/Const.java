/*
 * Builds every folder path from the external storage root, each ending in a slash so callers
 * append a file name directly, as FileUtil does with backupPath + name.
 */
package com.valranix.general;

import android.os.Environment;

/**
 * Folders on external storage. Records from the wristband come into rawDataPath, wait for upload
 * in uploadPath and are kept in backupPath; recordPath holds the activity file of the last sync,
 * and activity files wait for upload in activityUploadPath.
 */
public class Const {
    public static final String appPath = Environment.getExternalStorageDirectory().getPath() + "/Valranix/";
    public static final String rawDataPath = appPath + "RawData/";
    public static final String uploadPath = appPath + "Upload/";
    public static final String backupPath = appPath + "Backup/";
    public static final String recordPath = appPath + "Record/";
    /**
     * Nested inside uploadPath, so a listing of uploadPath that keeps only files, as
     * isAllZeroFiles does, leaves this folder out.
     */
    public static final String activityUploadPath = uploadPath + "Activity/";
}
