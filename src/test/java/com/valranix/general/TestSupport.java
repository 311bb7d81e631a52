/*
 * Static helpers shared by the screen tests. One HospitalServer is kept in a static field between
 * tests, and login waits for the token. Tests can stop the server or hold its port with a silent
 * socket, write a temporary wristband folder, and make a token expire. A polling await runs the
 * main looper while background threads finish, and other helpers read the intents and dialogs that
 * Robolectric recorded.
 */
package com.valranix.general;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import com.valranix.general.util.AuthUtil;

import hospital.HospitalServer;

/**
 * What the screen tests share: the server stand-in, a wristband memory, waiting for the app's
 * threads, and reading what a screen started or showed.
 */
public class TestSupport {

    /**
     * Kept across tests in the same JVM, so startServer does nothing while one is running, and
     * stopServer must run before a new one can start.
     */
    private static HospitalServer server;

    /** Starts the hospital's server stand-in on the port of the app's server setting. */
    public static void startServer() throws IOException {
        if (server != null) return;
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
        server = new HospitalServer(new File("stubs/hospital/accounts.tsv"), new File("target/test-uploads"));
        server.start(port);
    }

    /** Logs in to the server stand-in as the app does, and waits for the token. */
    public static AuthUtil login(String version, String email, String password) {
        AuthUtil authUtil = new AuthUtil(RuntimeEnvironment.getApplication(), version, new AuthUtil.AuthUtilsListener() {
            @Override
            public void onLoginSuccess() {
            }

            @Override
            public void onLoginFailed(String errorMessage) {
                fail(errorMessage);
            }
        });
        authUtil.login(email, password);
        // Login finishes on another thread, so this polls until the token is no longer empty. A
        // failed login calls fail from the listener.
        await(() -> !authUtil.getAccessToken().equals(""));
        return authUtil;
    }

    public static void stopServer() {
        // Needs a running server, because server is dereferenced without a null check.
        server.stop();
        server = null;
    }

    /** Holds the server's port with one that never answers, so that an upload waits until it closes. */
    public static ServerSocket silentServer() throws IOException {
        stopServer();
        // A bare ServerSocket accepts connections into its backlog but never reads or answers. The
        // caller closes it to end the wait.
        return new ServerSocket(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
    }

    /** Answers the screen's permission request as a user who allows the first and denies the second. */
    public static void denySecondPermission(Activity activity) {
        // 0x0A01 is the request code PermissionUtil uses, so the screen treats this as the answer
        // to its own request.
        activity.onRequestPermissionsResult(0x0A01, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    }

    /** A new wristband memory with one device, the given activity lines and ECG recordings. */
    public static void wristband(String activity, String... ecgRecordings) throws IOException {
        // A new temporary folder each time, so the files of earlier calls never mix in. The system
        // property is then pointed at it.
        File folder = Files.createTempDirectory("wristband").toFile();
        write(new File(folder, "devices.txt"), "Band-T1,AA:BB:CC:00:00:01");
        write(new File(folder, "activity.txt"), activity);
        for (int i = 0; i < ecgRecordings.length; i++) {
            write(new File(folder, "ecg/ecg_" + i + ".txt"), ecgRecordings[i]);
        }
        System.setProperty("quanotra.wristband", folder.getPath());
    }

    /** An ECG recording of the wristband memory. */
    public static String ecg(String start, int meanHR, String... samples) {
        // A start line, a mean heart rate line, a fixed "note" line, then one sample per line. For
        // example, ecg("S", 72, "0.1", "0.2") gives "S\n72\nnote\n0.1\n0.2\n".
        return start + "\n" + meanHR + "\nnote\n" + String.join("\n", samples) + "\n";
    }

    /** Lets the token of the version's account run out. */
    public static void expireToken(String version) {
        Context context = RuntimeEnvironment.getApplication();
        // An expire_time of 1 is one millisecond after the epoch, which is long past. commit makes
        // the change visible before the next step.
        context.getSharedPreferences("preference_oauth_" + version, Context.MODE_PRIVATE).edit().putLong("expire_time", 1).commit();
    }

    public static void write(File file, String text) throws IOException {
        // Parent folders are made first. PrintWriter replaces any existing file, writing UTF-8.
        file.getParentFile().mkdirs();
        try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
            writer.print(text);
        }
    }

    /** Empties the app's folders on external storage, which outlive a test. */
    public static void clearFolders() {
        delete(new File(Const.appPath));
    }

    /**
     * Children go first, because File.delete fails on a folder that is not empty.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    /** Runs the main thread until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // Gives up after 10 seconds. Each pass idles the main looper, so callbacks posted by
        // background threads run, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // fail throws AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the activity started, past its permission requests. */
    public static String next(Activity activity) {
        Intent intent;
        do {
            // getNextStartedActivity removes each intent as it reads it. Intents with no component
            // are skipped, and null means no screen was started.
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // The title and message are joined with a space, and a missing part becomes empty. For
        // example, "Error" and "Retry" give "Error Retry".
        return (title == null ? "" : title.getText() + " ") + (message == null ? "" : message.getText());
    }

    /** How many dialogs showed this message. */
    public static long shown(String message) {
        // Counts every dialog shown since the test began, by exact match of the message text, not
        // only the latest dialog.
        return ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(android.R.id.message))
                .filter(view -> view != null && message.equals(view.getText().toString())).count();
    }

    /**
     * The latest dialog must be an androidx AlertDialog. Idling afterwards runs whatever the click
     * posted.
     */
    public static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void confirmDialog() {
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }
}
