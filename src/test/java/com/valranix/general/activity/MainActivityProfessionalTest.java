/*
 * Covers the professional main screen in offline and realtime modes: syncing ECG records from the
 * wristband, listing them newest first, uploading now or after a later login, server failures,
 * card scanning for the ID, logout, token expiry, resuming mid-upload and a denied permission.
 * Setup marks the pro version, pairs a device in the professional preferences and loads two ECG
 * records with no activity rows. The start helper passes the mode as an intent extra, and
 * setIdAndRefresh enters an ID and birth date before each sync.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.material.navigation.NavigationView;
import com.valranix.general.Const;
import com.valranix.general.R;
import com.valranix.general.Record;
import com.valranix.general.TestSupport;
import com.valranix.general.util.AuthUtil;
import com.valranix.general.util.VersionUtil;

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

@RunWith(RobolectricTestRunner.class)
public class MainActivityProfessionalTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivityProfessional activity;

    @Before
    public void pairAndClear() throws Exception {
        TestSupport.clearFolders();
        TestSupport.startServer();
        // Each test runs with the pro version already set through VersionUtil before the screen is
        // built.
        new VersionUtil(context).setProVersion();
        context.getSharedPreferences(context.getString(R.string.preference_info_professional), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.info_device_name_professional), "Band-T1")
                .putString(context.getString(R.string.info_device_address_professional), "AA:BB:CC:00:00:01").commit();
        // The first argument is empty, so only ECG data is synced. The two records have different
        // sample counts, so each one yields its own result file.
        TestSupport.wristband("", ecg("2026-12-14 08:30:00", 72, "0.1", "0.5", "-0.2"),
                ecg("2026-12-15 09:00:00", 80, "0.3", "0.0"));
    }

    private void start(String mode) {
        Intent intent = new Intent(context, MainActivityProfessional.class);
        // With a null mode the extra is left out, which the realtime tests rely on; the screen
        // then labels itself as realtime.
        if (mode != null) intent.putExtra("mode", mode);
        // The intent is passed to buildActivity so the extra is present when the screen first
        // reads it during setup.
        activity = Robolectric.buildActivity(MainActivityProfessional.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void setIdAndRefresh() {
        // The ID dialog takes the birth date as eight compact digits. Confirming it and then
        // clicking refresh starts the sync, so every sync in these tests goes through this
        // sequence.
        activity.findViewById(R.id.setIdButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.idEditText)).setText("A123456789");
        ((EditText) dialog.findViewById(R.id.birthEditText)).setText("19900102");
        confirmDialog();
        activity.findViewById(R.id.action_refresh).performClick();
    }

    private ListView list() {
        return activity.findViewById(R.id.statusListView);
    }

    private void drawer(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void offlineSync_listsTheRecordsNewestFirst_andATapShowsTheTrace() {
        start("offline");
        setIdAndRefresh();
        // Right after refresh the status shows the connecting text, and a second refresh during
        // the sync is refused with the wait toast.
        assertEquals("手環連線中...請確保手環螢幕已點亮", text(R.id.statusTextView));
        activity.findViewById(R.id.action_refresh).performClick();
        assertEquals("請等待同步完成後再進行操作", ShadowToast.getTextOfLatestToast());
        await(() -> text(R.id.statusTextView).equals("紀錄儲存完成"));
        // Once the sync is done, the ID field falls back to its placeholder label, so each later
        // sync needs the ID set again.
        assertEquals("身份證字號 / 生日", text(R.id.idTextView));
        // In offline mode both result files stay in the upload folder for a later upload.
        assertEquals(2, new File(Const.uploadPath).listFiles().length);

        assertEquals(2, list().getAdapter().getCount());
        // Index 0 holds the later of the two records, which confirms the list is ordered newest
        // first.
        Record newest = (Record) list().getAdapter().getItem(0);
        assertEquals("Band-T1_A123456789_20261215_090000.txt", newest.resultFilename);
        // Tapping a row opens the diagram screen with a file name that must be readable in the
        // backup folder.
        list().performItemClick(null, 0, 0);
        Intent diagram = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiagramActivity.class.getName(), diagram.getComponent().getClassName());
        assertTrue(new File(Const.backupPath + diagram.getStringExtra("filename")).canRead());
    }

    @Test
    public void syncEdgeCases_askTheUser() throws Exception {
        start("offline");
        activity.findViewById(R.id.action_refresh).performClick();
        // Refresh without an ID shows a dialog at once asking for the ID to be set, so no await is
        // needed.
        assertEquals("身分證字號未設定 需先設定身分證字號方能進行手環同步", dialogText());

        // The wristband is reloaded with a single record whose numeric argument is 0 and whose
        // samples are all zero. Syncing it is expected to end in a dialog asking for another
        // measurement.
        TestSupport.wristband("", ecg("2026-12-14 08:30:00", 0, "0", "0.0"));
        setIdAndRefresh();
        await(() -> dialogText().equals("請再量測一次 "));

        setIdAndRefresh();
        // A further sync is expected to find nothing to sync and to say so with a toast instead of
        // a dialog.
        await(() -> "沒有檔案需要同步".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void realtimeSync_uploadsTheRecords() {
        TestSupport.login("professional", "clinic@example.com", "clinic123");
        start(null);
        assertEquals("即時模式", text(R.id.modeTextView));
        setIdAndRefresh();
        // Both records are uploaded (2/0), and no plain files are left in the upload folder;
        // File::isFile ignores any subfolders. The server keeps the older record under the
        // account's ecg folder.
        await(() -> text(R.id.statusTextView).equals("紀錄上傳完成 (2/0)"));
        assertEquals("身份證字號 / 生日", text(R.id.idTextView));
        assertTrue(((Record) list().getAdapter().getItem(1)).isUploaded);
        assertEquals(0, new File(Const.uploadPath).listFiles(File::isFile).length);
        assertTrue(new File("target/test-uploads/clinic@example.com/ecg/Band-T1_A123456789_20261214_083000.txt").isFile());

        // With nothing left to send, the manual upload item only shows a toast.
        drawer(R.id.menu_upload);
        assertEquals("無檔案可供上傳", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineRecords_uploadAfterALaterLogin() {
        start("offline");
        setIdAndRefresh();
        await(() -> text(R.id.statusTextView).equals("紀錄儲存完成"));
        // In offline mode the login item leads to the login screen. After a real login, the upload
        // item sends the two files the offline sync left behind.
        drawer(R.id.menu_login);
        assertEquals(LoginActivityProfessional.class.getName(), next(activity));

        TestSupport.login("professional", "clinic@example.com", "clinic123");
        start(null);
        drawer(R.id.menu_upload);
        await(() -> text(R.id.statusTextView).equals("紀錄上傳完成 (2/0)"));
        assertEquals(0, new File(Const.uploadPath).listFiles(File::isFile).length);
    }

    @Test
    public void serverDown_showsTheUploadErrorOnce() {
        TestSupport.login("professional", "clinic@example.com", "clinic123");
        // The token was stored before the server stopped, so the realtime flow still runs, but
        // both uploads fail. The error is counted once rather than per file, and both files stay
        // for a retry.
        TestSupport.stopServer();
        start(null);
        setIdAndRefresh();
        await(() -> text(R.id.statusTextView).equals("紀錄上傳完成 (0/2)"));
        assertEquals(1, TestSupport.shown("上傳失敗，請檢查網路連線。"));
        assertEquals(2, new File(Const.uploadPath).listFiles(File::isFile).length);
    }

    @Test
    public void scanButton_opensTheCapture_andItsResultFillsIdAndBirth() {
        start("offline");
        activity.findViewById(R.id.setIdButton).performClick();
        // The scan button inside the ID dialog starts the capture screen with autofocus turned on.
        ShadowDialog.getLatestDialog().findViewById(R.id.scanCardButton).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(OcrCaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("AutoFocus", false));

        // A cancelled result leaves the ID empty. A SUCCESS result with a slashed birth date shows
        // the ID and the birth date with its slashes removed.
        shadowOf(activity).receiveResult(scan, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("", text(R.id.idTextView));
        shadowOf(activity).receiveResult(scan, CommonStatusCodes.SUCCESS,
                new Intent().putExtra("ID", "A123456789").putExtra("BIRTH", "1990/01/02"));
        assertEquals("A123456789 / 19900102", text(R.id.idTextView));
    }

    @Test
    public void logout_afterItsConfirm() {
        TestSupport.login("professional", "clinic@example.com", "clinic123");
        start(null);
        drawer(R.id.menu_logout);
        // Confirming logout returns to the login screen and clears the stored token.
        confirmDialog();
        assertEquals(LoginActivityProfessional.class.getName(), next(activity));
        assertEquals("", new AuthUtil(context, "professional", null).getAccessToken());
    }

    @Test
    public void expiredToken_logsOutOnResume_butNotOffline() {
        TestSupport.login("professional", "clinic@example.com", "clinic123");
        TestSupport.expireToken("professional");
        // Offline mode ignores the expired token and starts nothing. Realtime mode sends the
        // screen to login and clears the token.
        start("offline");
        assertEquals(null, next(activity));
        start(null);
        assertEquals(LoginActivityProfessional.class.getName(), next(activity));
        assertEquals("", new AuthUtil(context, "professional", null).getAccessToken());
    }

    @Test
    public void resumeDuringAnUpload_keepsTheScreenBusy() throws Exception {
        TestSupport.login("professional", "clinic@example.com", "clinic123");
        try (ServerSocket silent = TestSupport.silentServer()) {
            ActivityController<MainActivityProfessional> controller = Robolectric.buildActivity(MainActivityProfessional.class).setup();
            activity = controller.get();
            setIdAndRefresh();
            // The ID label resetting marks the end of the sync; after that, the upload to the
            // silent socket is still pending. Pausing and resuming must keep the screen busy, so
            // the ID button is refused. The upload only fails after the socket closes.
            await(() -> text(R.id.idTextView).equals("身份證字號 / 生日"));
            controller.pause().resume();
            activity.findViewById(R.id.setIdButton).performClick();
            assertEquals("請等待同步完成後再進行操作", ShadowToast.getTextOfLatestToast());
        }
        await(() -> text(R.id.statusTextView).equals("紀錄上傳完成 (0/2)"));
    }

    @Test
    public void aDeniedPermission_closesTheScreenAndLeavesBluetoothAlone() {
        start("offline");
        TestSupport.denySecondPermission(activity);
        assertTrue(activity.isFinishing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
