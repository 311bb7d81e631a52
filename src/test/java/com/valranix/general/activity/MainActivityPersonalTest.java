/*
 * Covers the personal main screen: wristband sync followed by upload of ECG and activity records,
 * refused uploads, an unpaired address, server-checked logout, drawer navigation, token expiry,
 * resuming mid-upload and a denied permission. Setup clears the folders, starts the server, logs
 * in as the patient, pairs a device in preferences and loads the wristband with two activity rows
 * and two ECG records. Every test therefore starts ready to sync. The helpers read the status
 * line, fire drawer items through the NavigationView menu and drive the password dialog that
 * logout opens.
 */
package com.valranix.general.activity;

import static com.valranix.general.TestSupport.await;
import static com.valranix.general.TestSupport.confirmDialog;
import static com.valranix.general.TestSupport.dialogText;
import static com.valranix.general.TestSupport.ecg;
import static com.valranix.general.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.valranix.general.Activity;
import com.valranix.general.Const;
import com.valranix.general.R;
import com.valranix.general.TestSupport;
import com.valranix.general.util.ActivityStorage;
import com.valranix.general.util.AuthUtil;
import com.valranix.general.util.RecordDataStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPersonalTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivityPersonal activity;

    @Before
    public void loginAndPair() throws Exception {
        TestSupport.clearFolders();
        TestSupport.startServer();
        TestSupport.login("personal", "patient@example.com", "patient123");
        pair("AA:BB:CC:00:00:01");
        TestSupport.wristband("2026-12-14 08:00,1200,72\n2026-12-14 09:00,3400,88\n",
                ecg("2026-12-14 08:30:00", 72, "0.1", "0.5"), ecg("2026-12-15 09:00:00", 80, "0.3"));
    }

    private void pair(String address) {
        // The device is written with commit so it is on disk before the screen reads it. The
        // unknown-address test calls this again to overwrite the pairing with an address the
        // wristband does not answer to.
        context.getSharedPreferences(context.getString(R.string.preference_info_personal), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.info_device_name_personal), "Band-T1")
                .putString(context.getString(R.string.info_device_address_personal), address).commit();
    }

    private void start() {
        // setupActivity runs the screen through resume, so resume-time checks such as token expiry
        // have already run when it returns.
        activity = Robolectric.setupActivity(MainActivityPersonal.class);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.statusTextView)).getText().toString();
    }

    private void drawer(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Opens logout from the drawer, types into the dialog's password field and confirms. The
     * outcome is decided by the server, so callers await it.
     */
    private void logout(String password) {
        drawer(R.id.menu_logout);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.passwordEditText)).setText(password);
        confirmDialog();
    }

    @Test
    public void refresh_syncsThenUploadsTheEcgAndTheActivity() throws Exception {
        start();
        activity.findViewById(R.id.action_refresh).performClick();
        // The count in parentheses reads as one activity file uploaded and none failed. The
        // refused-token test expects the reverse, 0/1.
        await(() -> status().equals("活動紀錄上傳完成 (1/0)"));

        // Both ECG records were stored from the wristband, and none is left waiting for upload.
        assertEquals(2, new RecordDataStorage(context, "personal").getList().size());
        assertEquals(0, new RecordDataStorage(context, "personal").getNotUploadedCount());
        // The first list row is the activity entry. Its identity fields come from the patient data
        // the login stored.
        Activity row = (Activity) ((ListView) activity.findViewById(R.id.statusListView)).getAdapter().getItem(0);
        assertEquals("A123456789", row.idNumber);
        assertEquals("王小明", row.name);
        assertTrue(row.isUploaded);
        // The backup copy holds the activity rows exactly as the wristband supplied them, byte for
        // byte.
        String backup = new String(Files.readAllBytes(new File(Const.backupPath + row.filename).toPath()), "UTF-8");
        assertEquals("2026-12-14 08:00,1200,72\n2026-12-14 09:00,3400,88\n", backup);
        // Uploads land in a folder named after the account, split into activity and ecg
        // subfolders. The ECG file name is built from the device name, the ID number and the
        // record's timestamp.
        File uploads = new File("target/test-uploads/patient@example.com");
        assertTrue(new File(uploads, "activity/" + row.filename).isFile());
        assertTrue(new File(uploads, "ecg/Band-T1_A123456789_20261215_090000.txt").isFile());
    }

    @Test
    public void refusedToken_showsEachUploadErrorOnce() {
        // The server is expected to reject this token, so both uploads fail. TestSupport.shown
        // counts how often each message appeared, to prove each error is shown once and not per
        // record. Refresh must be usable again afterwards.
        new AuthUtil(context, "personal", null).setAccessToken("refused");
        start();
        activity.findViewById(R.id.action_refresh).performClick();
        await(() -> status().equals("活動紀錄上傳完成 (0/1)"));
        assertEquals(1, TestSupport.shown("ECG紀錄上傳失敗，請檢查網路連線。"));
        assertEquals(1, TestSupport.shown("活動紀錄上傳失敗，請檢查網路連線。"));
        assertTrue(activity.findViewById(R.id.action_refresh).isEnabled());
    }

    @Test
    public void unknownAddress_showsTheErrorDialog() {
        pair("AA:BB:CC:00:00:99");
        start();
        activity.findViewById(R.id.action_refresh).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        // A failed connection to the unpaired address surfaces as the thrown Error's string form
        // in the alert dialog.
        assertEquals("java.lang.Error: ERROR_CONNECT_FAILED", dialogText().trim());
    }

    @Test
    public void logout_checksThePasswordOnTheServer() {
        start();
        logout("");
        // Each attempt is awaited because the password is checked on the server. An empty password
        // and a wrong one each give their own failure text, and only the right one returns to the
        // login screen.
        await(() -> dialogText().equals("登出失敗 密碼必須填寫。"));
        logout("wrongpass");
        await(() -> dialogText().equals("登出失敗 密碼錯誤。"));
        logout("patient123");
        await(() -> LoginActivityPersonal.class.getName().equals(next(activity)));
    }

    @Test
    public void drawer_opensPairingAndUserInfo() {
        start();
        drawer(R.id.menu_pair);
        // Drawer items start their screens at once, so next is read without waiting.
        assertEquals(PairActivity.class.getName(), next(activity));
        drawer(R.id.menu_user_info);
        assertEquals(InfoActivityPersonal.class.getName(), next(activity));
    }

    @Test
    public void logout_warnsOfActivityFilesNotUploaded() {
        // One activity record still waiting in storage makes logout ask for confirmation first,
        // before any password dialog.
        new ActivityStorage(context, "personal").add(new Activity("A1", "n", "M", "b", "d", "f.txt", new Date()));
        start();
        drawer(R.id.menu_logout);
        assertEquals("仍有檔案未上傳，是否繼續進行登出?", dialogText().trim());
    }

    @Test
    public void expiredToken_logsOutOnResume() {
        TestSupport.expireToken("personal");
        start();
        // An expired token sends the screen to login while it is being set up, before any user
        // action.
        assertEquals(LoginActivityPersonal.class.getName(), next(activity));
    }

    @Test
    public void resumeDuringAnUpload_keepsTheScreenBusy() throws Exception {
        // While the socket from silentServer stays open, the test expects the upload to stay in
        // progress. It waits for the list row that the sync adds, then pauses and resumes, and
        // expects refresh to be refused with the wait toast. Once the try block closes the socket,
        // the upload ends as 0/1.
        try (ServerSocket silent = TestSupport.silentServer()) {
            ActivityController<MainActivityPersonal> controller = Robolectric.buildActivity(MainActivityPersonal.class).setup();
            activity = controller.get();
            activity.findViewById(R.id.action_refresh).performClick();
            await(() -> ((ListView) activity.findViewById(R.id.statusListView)).getAdapter().getCount() == 1);
            controller.pause().resume();
            activity.findViewById(R.id.action_refresh).performClick();
            assertEquals("請等待同步完成後再進行操作", ShadowToast.getTextOfLatestToast());
        }
        await(() -> status().equals("活動紀錄上傳完成 (0/1)"));
    }

    @Test
    public void aDeniedPermission_closesTheScreenAndLeavesBluetoothAlone() {
        start();
        // Denying the second permission must finish the screen without switching Bluetooth on.
        TestSupport.denySecondPermission(activity);
        assertTrue(activity.isFinishing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
