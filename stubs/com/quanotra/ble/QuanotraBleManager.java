/*
 * Stand-in for the wristband SDK's manager. The wristband is a device and is not rebuilt: its
 * memory is the folder named by the system property "quanotra.wristband", holding
 *   devices.txt   the devices it can be found as, "name,address" a line;
 *   ecg/          its ECG recordings, a file each: start time (yyyy-MM-dd HH:mm:ss), mean heart
 *                 rate, note, then one sample a line;
 *   activity.txt  its activity entries, "yyyy-MM-dd HH:mm,steps,heart rate" a line.
 * Each recording is delivered once per run, as the wristband hands a record over only once.
 */
package com.quanotra.ble;

import com.quanotra.callback.QuanotraGetECGRawDataCallback;
import com.quanotra.callback.QuanotraScanCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class QuanotraBleManager {

    private static final Set<String> delivered = new HashSet<>();

    private QuanotraBleDevice connected;

    private static File memory(String name) {
        return new File(System.getProperty("quanotra.wristband", ""), name);
    }

    private static List<String> readLines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        if (!file.isFile()) return lines;
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    public void startScan(QuanotraScanCallback callback) {
        try {
            for (String line : readLines(memory("devices.txt"))) {
                if (line.isEmpty()) continue;
                String[] parts = line.split(",");
                callback.didScanDevice(new QuanotraBleDevice(parts[0].trim(), parts[1].trim(), "wristband"));
            }
        } catch (IOException e) {
            throw new Error(QuanotraError.ERROR_READ_FILE_FAILED.toString());
        }
    }

    public void connect(String address) {
        List<QuanotraBleDevice> found = new ArrayList<>();
        startScan(found::add);
        for (QuanotraBleDevice device : found) {
            if (device.mStrMacAddr.equalsIgnoreCase(address)) {
                connected = device;
                return;
            }
        }
        throw new Error(QuanotraError.ERROR_CONNECT_FAILED.toString());
    }

    public void disconnect() {
        connected = null;
    }

    private void checkConnected() {
        if (connected == null) throw new Error(QuanotraError.ERROR_NO_CONNECTION.toString());
    }

    public QuanotraActivityData[] getActivityData() {
        checkConnected();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        List<QuanotraActivityData> datas = new ArrayList<>();
        try {
            for (String line : readLines(memory("activity.txt"))) {
                if (line.isEmpty()) continue;
                String[] parts = line.split(",");
                datas.add(new QuanotraActivityData(format.parse(parts[0].trim()).getTime(),
                        Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim())));
            }
        } catch (IOException | ParseException | RuntimeException e) {
            throw new Error(QuanotraError.ERROR_WRITE_ACTIVITY_DATA.toString());
        }
        return datas.toArray(new QuanotraActivityData[0]);
    }

    /**
     * Hands each recording not yet delivered in this run to the callback, with its samples
     * written, one a line, to a result file in the given folder.
     */
    public void getECGRawData(String folder, QuanotraGetECGRawDataCallback callback) {
        checkConnected();
        File[] files = memory("ecg").listFiles(File::isFile);
        List<File> pending = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (!delivered.contains(file.getAbsolutePath())) pending.add(file);
            }
        }
        callback.didGetECGRawDataBegin(pending.size(), null);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (int i = 0; i < pending.size(); i++) {
            File file = pending.get(i);
            try {
                List<String> lines = readLines(file);
                long start = format.parse(lines.get(0)).getTime();
                List<String> samples = lines.subList(3, lines.size());
                File result = new File(folder, file.getName());
                result.getParentFile().mkdirs();
                try (Writer writer = new FileWriter(result)) {
                    for (String sample : samples) {
                        writer.write(sample + "\n");
                    }
                }
                // 250 samples a second
                ECGRawInfo info = new ECGRawInfo(connected.mStrName, connected.mStrMacAddr, start, start + samples.size() * 4L,
                        file.getAbsolutePath(), result.getAbsolutePath(), null, lines.get(2), Integer.parseInt(lines.get(1)), 0,
                        QuanotraAttributes.ETimeZone.TimeZone_UNKNOWN, file.getName());
                delivered.add(file.getAbsolutePath());
                callback.didGetECGRawDataReceived(i, info, null);
            } catch (IOException | ParseException | RuntimeException e) {
                callback.didGetECGRawDataReceived(i, null, new Error(QuanotraError.ERROR_READ_FILE_FAILED.toString()));
            }
        }
        callback.didGetECGRawDataFinished(null);
    }
}
