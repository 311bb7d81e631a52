/*
 * Turns synced files into stored copies: each ECG record file and the activity file are copied
 * once unchanged into the backup folder and once, after a header of "key=value" lines, into an
 * upload folder, and the source is deleted only after both copies succeed. The two processFile
 * forms differ only in the header fields they pass to saveRecord, which also names the file and
 * adds a Record to the storage. isAllZeroFiles reads such files back, skipping header lines.
 */
package com.valranix.general.util;

import android.util.Log;

import com.quanotra.ble.ECGRawInfo;
import com.valranix.general.Activity;
import com.valranix.general.Const;
import com.valranix.general.Record;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files of the synced records: a backup copy of the samples (read by DiagramActivity) and an
 * upload file that starts with the patient fields, one "key=value" a line, before the samples.
 */
public class FileUtil {

    private static final String TAG = FileUtil.class.getSimpleName();

    public static void createFolders(String... paths) {
        for (String path : paths) {
            // mkdirs returns false for a folder that already exists, and the result is not
            // checked.
            new File(path).mkdirs();
        }
    }

    /**
     * Professional version: the patient is known by ID and birth date only.
     */
    public static void processFile(String device, ECGRawInfo info, RecordDataStorage storage, String id, String birth) {
        // The ID goes into the file name; the header holds device, id and birth.
        saveRecord(device, info, storage, id, "id=" + id, "birth=" + birth);
    }

    public static void processFile(String device, ECGRawInfo info, RecordDataStorage storage, String patientID,
                                   String patientBirth, String patientName, String patientGender, String patientPriority,
                                   String duration, String patientSerialNo, String startDate, String site) {
        saveRecord(device, info, storage, patientID, "id=" + patientID, "birth=" + patientBirth, "name=" + patientName,
                "sex=" + patientGender, "priority=" + patientPriority, "duration=" + duration,
                "serial_no=" + patientSerialNo, "start_date=" + startDate, "site=" + site);
    }

    /**
     * True when the folder holds files and every sample in them is 0; the "key=value" lines are
     * not samples.
     */
    public static boolean isAllZeroFiles(String folder) {
        // listFiles returns null for a missing folder, and the isFile filter leaves subfolders
        // such as Upload/Activity out.
        File[] files = new File(folder).listFiles(File::isFile);
        // A missing or empty folder gives false, so true needs at least one file.
        if (files == null || files.length == 0) return false;
        for (File file : files) {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines with '=' are header lines and skipped; "0" and "0.0" both count as
                    // zero, while an empty or non-numeric line throws NumberFormatException and
                    // gives false.
                    if (!line.contains("=") && Float.parseFloat(line) != 0) return false;
                }
            } catch (IOException | NumberFormatException e) {
                Log.e(TAG, "unreadable record " + file, e);
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the activity file of the last sync into the backup folder and, after the patient
     * fields, into the activity upload folder, both under the given name.
     */
    public static void copyActivityData(String name, Activity activity) {
        File activityFile = new File(Const.recordPath + "Activity.txt");
        try {
            copy(activityFile, new File(Const.backupPath + name), "");
            // The upload copy starts with five header lines, id, name, sex, birth and device,
            // followed by the activity lines.
            copy(activityFile, new File(Const.activityUploadPath + name), "id=" + activity.idNumber + "\nname=" + activity.name
                    + "\nsex=" + activity.sex + "\nbirth=" + activity.birthday + "\ndevice=" + activity.deviceName + "\n");
            // Reached only when both copies succeed; on IOException the activity file stays in
            // place and the method only logs.
            activityFile.delete();
        } catch (IOException e) {
            Log.e(TAG, "activity file not copied", e);
        }
    }

    private static void saveRecord(String device, ECGRawInfo info, RecordDataStorage storage, String patientID, String... fields) {
        Date startTime = new Date(info.mEcgStartTime);
        // Device, patient ID and start time to the second, such as "W1_A123456789_" plus the time
        // stamp and ".txt"; two records from one device and patient in the same second get the
        // same name and the second overwrites the first.
        String filename = device + "_" + patientID + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(startTime) + ".txt";
        File result = new File(info.mEcgResultFileName);
        // The device line comes first, then the fields in the order the caller passed them.
        StringBuilder header = new StringBuilder("device=" + device + "\n");
        for (String field : fields) {
            header.append(field).append('\n');
        }
        try {
            copy(result, new File(Const.backupPath + filename), "");
            copy(result, new File(Const.uploadPath + filename), header.toString());
            result.delete();
        } catch (IOException e) {
            Log.e(TAG, "record not saved " + filename, e);
            // The Record is added only when both copies were written, so every stored Record has
            // its backup and upload files.
            return;
        }
        storage.add(new Record(startTime, filename, info.mEcgNoteMsg, info.mEcgMeanHR));
    }

    private static void copy(File src, File dst, String header) throws IOException {
        // Creates the destination folder when needed; every destination here sits under a Const
        // folder, so there is a parent.
        dst.getParentFile().mkdirs();
        // FileOutputStream truncates an existing file, so a copy replaces any earlier file of the
        // same name.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            // The header goes in as UTF-8 before the source bytes, which are copied unchanged.
            out.write(header.getBytes("UTF-8"));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
