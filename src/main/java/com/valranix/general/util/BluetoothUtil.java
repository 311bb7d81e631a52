/*
 * Runs one sync at a time on a new thread: it connects, reads the activity entries, writes them to
 * the activity file and then fetches the ECG records through ecgCallback, which counts successes
 * and failures. busy guards against a second sync, and cancelled, set by disconnect(), is checked
 * between steps and on each record received. Every failure is an Error caught in one place; the
 * device is always disconnected and busy cleared before onDisconnect.
 */
package com.valranix.general.util;

import android.content.Context;

import com.quanotra.ble.ECGRawInfo;
import com.quanotra.ble.QuanotraActivityData;
import com.quanotra.ble.QuanotraBleManager;
import com.quanotra.ble.QuanotraError;
import com.quanotra.callback.QuanotraGetECGRawDataCallback;
import com.valranix.general.Const;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Syncs the wristband off the main thread: activity entries into Const.recordPath + "Activity.txt",
 * then the ECG records into Const.rawDataPath. The listener hears each stage on the sync thread.
 */
public class BluetoothUtil {

    public interface BluetoothUtilListener {
        void onConnect();

        void onDisconnect();

        void onTimeUpdate();

        void onSleepDataSync();

        void onSevenDaysActivityDataSync();

        void onSyncActivityFinish(QuanotraActivityData[] datas);

        void onSyncBegin(int syncTotalCount);

        void onSyncProgress(int syncedCount, int syncTotalCount, int index, ECGRawInfo ecgRawInfo);

        void onSyncFinish(int successCount, int errorCount);

        void onError(Error error);
    }

    private BluetoothUtilListener listener;
    private QuanotraBleManager manager = new QuanotraBleManager();
    /**
     * Both flags are volatile because the caller's thread sets them and the sync thread reads
     * them.
     */
    private volatile boolean busy = false;
    private volatile boolean cancelled = false;

    public BluetoothUtil(Context context, BluetoothUtilListener listener) {
        this.listener = listener;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Ends a sync under way after the step it is in.
     */
    public void disconnect() {
        // Takes effect at the next checkCancelled, which runs after the activity data is read and
        // on each ECG record received.
        if (busy) cancelled = true;
    }

    /**
     * Returns false while a sync is under way.
     */
    public boolean sync(String name, String address, String patientName, String patientID) {
        if (busy) return false;
        busy = true;
        // Cleared so that a cancel left over from an earlier sync does not end this one.
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.connect(address);
                    // These stage notices fire one after another right after connecting; only
                    // getActivityData and getECGRawData do device work here.
                    listener.onConnect();
                    listener.onTimeUpdate();
                    listener.onSleepDataSync();
                    listener.onSevenDaysActivityDataSync();
                    QuanotraActivityData[] datas = manager.getActivityData();
                    // A cancel during the activity read stops the sync before any file is written.
                    checkCancelled();
                    writeActivityFile(datas);
                    listener.onSyncActivityFinish(datas);
                    manager.getECGRawData(Const.rawDataPath, ecgCallback);
                } catch (Error e) {
                    // A sync ended by disconnect() is no error.
                    if (!cancelled) listener.onError(e);
                } finally {
                    // Runs on success, failure and cancel alike; busy is cleared before
                    // onDisconnect, so the listener may start a new sync from it.
                    manager.disconnect();
                    busy = false;
                    listener.onDisconnect();
                }
            }
        }).start();
        return true;
    }

    private void checkCancelled() {
        // Cancelling is signalled as an Error carrying ERROR_DISCONNECTED so that it leaves
        // through the same catch as device errors.
        if (cancelled) throw new Error(QuanotraError.ERROR_DISCONNECTED.toString());
    }

    private void writeActivityFile(QuanotraActivityData[] datas) {
        // With no entries no file is written, and any activity file already in the folder is kept.
        if (datas.length == 0) return;
        new File(Const.recordPath).mkdirs();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // FileWriter replaces the file, so it holds only this sync's entries; each line is time to
        // the minute, steps and heart rate, for example a data entry with 1200 steps and 72 bpm
        // ends in ",1200,72".
        try (Writer writer = new FileWriter(Const.recordPath + "Activity.txt")) {
            for (QuanotraActivityData data : datas) {
                writer.write(format.format(new Date(data.mTime)) + "," + data.mStep + "," + data.mHeartRate + "\n");
            }
        } catch (IOException e) {
            // Converted to an Error so the sync's single catch reports it.
            throw new Error(QuanotraError.ERROR_WRITE_ACTIVITY_DATA.toString());
        }
    }

    private QuanotraGetECGRawDataCallback ecgCallback = new QuanotraGetECGRawDataCallback() {
        // Reset at the start of each ECG fetch, so the counts cover one sync.
        private int total, successCount, errorCount;

        @Override
        public void didGetECGRawDataBegin(int maxIdx, Error error) {
            if (error != null) throw error;
            total = maxIdx;
            successCount = 0;
            errorCount = 0;
            listener.onSyncBegin(maxIdx);
        }

        @Override
        public void didGetECGRawDataReceived(int dataIdx, ECGRawInfo dataRaw, Error error) {
            // A cancel ends the fetch at the next record, ahead of any counting.
            checkCancelled();
            if (error != null) {
                // A failed record is counted but not passed to the listener, so syncedCount counts
                // successes only: with 10 records and one failure the finish reports 9 and 1.
                errorCount++;
                return;
            }
            successCount++;
            listener.onSyncProgress(successCount, total, dataIdx, dataRaw);
        }

        @Override
        public void didGetECGRawDataFinished(Error error) {
            if (error != null) throw error;
            listener.onSyncFinish(successCount, errorCount);
        }
    };
}
