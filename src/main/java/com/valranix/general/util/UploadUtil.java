/*
 * Sends files to the server on a new background thread for each call. A file that is sent is
 * deleted and its entry is marked uploaded in the matching storage, and the listeners get a
 * progress call after every file and a finish call with counts. The busy flag is set before the
 * thread starts and cleared before the finish callback.
 */
package com.valranix.general.util;

import android.content.Context;
import android.util.Log;

import com.valranix.general.Activity;
import com.valranix.general.Const;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Uploads the ECG files waiting in a folder and the personal activity files to the hospital's
 * server, off the main thread. The listeners hear on the upload thread.
 */
public class UploadUtil {

    private static final String TAG = UploadUtil.class.getSimpleName();

    public interface UploadUtilListener {
        void onUploadProgress(int uploadedCount, int uploadTotalCount, int index);

        void onUploadFinish(int successCount, int errorCount);

        void onError();
    }

    public interface UploadActivityListener {
        void onProgress(int index, int activityListCount);

        void onFinish(int successCount, int errorCount);

        void onError();
    }

    public interface UpdateNoteListener {
        void onUpdateProgress(int index, int recordListCount);

        void onUpdateFinish(int successCount, int errorCount);

        void onError();
    }

    private Context context;
    private UploadUtilListener uploadListener;
    private UpdateNoteListener updateNoteListener;
    private UploadActivityListener uploadActivityListener;
    /**
     * volatile because the upload thread writes it and other threads read it through isBusy.
     */
    private volatile boolean busy = false;

    public UploadUtil(Context context, UploadUtilListener uploadListener) {
        this(context, uploadListener, null, null);
    }

    public UploadUtil(Context context, UploadUtilListener uploadListener, UpdateNoteListener updateNoteListener,
                      UploadActivityListener uploadActivityListener) {
        this.context = context;
        this.uploadListener = uploadListener;
        this.updateNoteListener = updateNoteListener;
        this.uploadActivityListener = uploadActivityListener;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * A file the server took leaves the folder, and its record is marked uploaded in the storage
     * of the saved version.
     */
    public void uploadFiles(String accessToken, String folder) {
        // Set before the thread starts, so isBusy is true as soon as this returns.
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only plain files are taken, not subfolders. listFiles gives null for a missing
                // or unreadable folder, which becomes an empty upload here.
                File[] files = new File(folder).listFiles(File::isFile);
                if (files == null) files = new File[0];
                // Files go out in path order, which for one folder is name order.
                Arrays.sort(files);
                // The records storage follows the saved version: professional when that flag is
                // set, otherwise personal.
                String version = new VersionUtil(context).isProVersion() ? "professional" : "personal";
                RecordDataStorage storage = new RecordDataStorage(context, version);
                int successCount = 0;
                for (int i = 0; i < files.length; i++) {
                    // A failed file stays in the folder and stays unmarked, so a later call tries
                    // it again.
                    if (send("ecg", accessToken, files[i])) {
                        files[i].delete();
                        storage.setUploaded(files[i].getName());
                        successCount++;
                    } else {
                        uploadListener.onError();
                    }
                    // For 3 files the calls are (1,3,0), (2,3,1) and (3,3,2), one per file,
                    // whether the send failed or not.
                    uploadListener.onUploadProgress(i + 1, files.length, i);
                }
                // Cleared before onUploadFinish, so the listener sees the object as not busy.
                busy = false;
                // The error count is the total minus the sends that succeeded. For example, 5
                // files with 3 sent gives (3, 2).
                uploadListener.onUploadFinish(successCount, files.length - successCount);
            }
        }).start();
    }

    /**
     * Sends each personal activity file not yet uploaded, with the patient fields it starts with.
     */
    public void uploadActivity(String accessToken) {
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the personal activity storage is read, whatever version is saved.
                ActivityStorage storage = new ActivityStorage(context, "personal");
                ArrayList<Activity> pending = new ArrayList<>();
                for (Activity activity : storage.getList()) {
                    if (!activity.isUploaded) pending.add(activity);
                }
                int successCount = 0;
                for (int i = 0; i < pending.size(); i++) {
                    File file = new File(Const.activityUploadPath + pending.get(i).filename);
                    if (send("activity", accessToken, file)) {
                        file.delete();
                        storage.setUploaded(file.getName());
                        successCount++;
                    } else {
                        // Calls uploadActivityListener, which is null unless the four-argument
                        // constructor was used.
                        uploadActivityListener.onError();
                    }
                    uploadActivityListener.onProgress(i + 1, pending.size());
                }
                busy = false;
                uploadActivityListener.onFinish(successCount, pending.size() - successCount);
            }
        }).start();
    }

    /**
     * Reads the whole file into memory and sends it to the path kind + "?filename=" + the encoded
     * name. Any exception, such as a missing file or a failed request, is logged and gives false.
     */
    private boolean send(String kind, String accessToken, File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The length is cast to int, and readFully fills exactly that many bytes or throws.
            byte[] body = new byte[(int) file.length()];
            in.readFully(body);
            AuthUtil.request(context, kind + "?filename=" + AuthUtil.encode(file.getName()), accessToken, body);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "not uploaded: " + file.getName(), e);
            return false;
        }
    }
}
