/*
 * Main screen of the personal edition. It checks runtime permissions, Bluetooth and location,
 * sends the user to the login or agreement screen when the stored auth state calls for it, and
 * lists stored activity records newest first. The refresh button starts a wristband sync through
 * BluetoothUtil. Its listener saves each ECG record through FileUtil.processFile, and on
 * disconnect it stores the activity file as a new Activity and calls prepareUpload. Uploads run
 * record files first, then activity files, and each run ends by re-enabling the refresh button.
 * Drawer, back and refresh are refused while either utility reports busy, and logout needs a
 * verified password.
 */
package com.valranix.general.activity;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.valranix.general.Activity;
import com.valranix.general.Const;
import com.valranix.general.R;
import com.valranix.general.adapter.ActivityUploadStatusAdapter;
import com.valranix.general.util.ActivityStorage;
import com.valranix.general.util.AuthUtil;
import com.valranix.general.util.BluetoothUtil;
import com.valranix.general.util.FileUtil;
import com.valranix.general.util.LogcatUtil;
import com.valranix.general.util.PermissionUtil;
import com.valranix.general.util.RecordDataStorage;
import com.valranix.general.util.UploadUtil;
import com.quanotra.ble.ECGRawInfo;
import com.quanotra.ble.QuanotraActivityData;
import com.quanotra.goldeneyetool.ErrorManager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Every storage and AuthUtil here is built with the "personal" scope, so this screen only reads
 * and writes that edition's data.
 */
public class MainActivityPersonal extends AppCompatActivity {
    private final static String TAG = MainActivityPersonal.class.getSimpleName();

    /**
     * Request code matched in onRequestPermissionsResult; any other code skips the grant check but
     * still runs the Bluetooth, location and folder setup there.
     */
    private final int PERMISSION_REQUEST = 0x0A01;
    // Runtime permissions
    private final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new String[]{
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
    } : new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Set to false in uploadRecordFiles and uploadActivityFiles, then set true by the first upload
     * error dialog, so a run shows at most one error dialog; it stays null until the first upload
     * starts.
     */
    private Boolean suppressErrorDialog;
    private AuthUtil authUtil;
    private BluetoothUtil bluetoothUtil;
    private UploadUtil uploadUtil;
    private RecordDataStorage recordDataStorage;
    private ActivityStorage activityStorage;
    /**
     * Rebuilt by loadActivityList on each resume and after a sync or activity upload, sorted
     * newest syncTime first, and handed to the list adapter.
     */
    private ArrayList<Activity> activityList;
    /**
     * Source of the device and patient fields used by connectWrist and the sync callbacks;
     * assigned in initComponent, so it is null until the first onResume.
     */
    private SharedPreferences infoSharedPref;
    private SharedPreferences oauthSharedPref;
    /**
     * Disabled when the wristband connects and enabled again only by the upload finish and error
     * callbacks or by prepareUpload when nothing is pending.
     */
    private Button actionRefresh;
    private DrawerLayout mDrawerLayout;

    // 狀態列
    private TextView statusTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_personal);

        // The Bluetooth and location checks run here only when PermissionUtil.checkPermissions
        // returns true; onRequestPermissionsResult repeats them after a grant.
        if (PermissionUtil.checkPermissions(this, PERMISSIONS)) {
            checkBluetooth();
            checkLocationService();
        }

        // onRequestPermissionsResult also calls this, together with the folder creation below.
        LogcatUtil.start();
        // 建立檔案資料夾
        FileUtil.createFolders(Const.rawDataPath, Const.uploadPath, Const.backupPath);

        // An empty access token is read as not logged in: the login screen opens and this one
        // finishes.
        authUtil = new AuthUtil(this, "personal", null);
        // finish() only schedules the close, so the rest of onCreate still runs and the storages
        // below are still built.
        if(authUtil.getAccessToken().equals("")) {
            startActivity(new Intent(this, LoginActivityPersonal.class));
            finish();
        }

        // For this one department value, the agreement screen must be accepted before the main
        // screen stays open.
        if(authUtil.getDepartment().equals("TWDHA")) {
            if(!authUtil.getAcceptAgreement()) {
                startActivity(new Intent(this, AgreementActivity.class));
                finish();
            }
        }

        // Both storages must exist before onResume, because updateSyncState and loadActivityList
        // read activityStorage there.
        recordDataStorage = new RecordDataStorage(this, "personal");
        activityStorage = new ActivityStorage(this, "personal");

        // Notification channels exist only from API 26; creating a channel whose ID already exists
        // does not add a second one, so calling this on every create is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel = new NotificationChannel("default_notification_channel_id", "default_notification_channel_name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    protected void onStart() {
        // The screen stays on while visible so a long sync is not cut short by the display
        // sleeping; onStop clears the flag.
        super.onStart();
        // 保持螢幕開啟
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initComponent must run first because it sets statusTextView and infoSharedPref, which
        // the list, the action bar and the sync state read. The utilities are built on the first
        // resume and kept, so that a sync or upload under way stays busy; checkIsBusy depends on
        // both being non-null.
        initComponent();
        loadActivityList();
        if (bluetoothUtil == null) bluetoothUtil = new BluetoothUtil(this, bluetoothUtilListener);
        if (uploadUtil == null) uploadUtil = new UploadUtil(this, uploadUtilListener, updateNoteListener, uploadActivityListener);
        // Called on every resume with a null argument.
        authUtil.checkAccessTokenExpire(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 釋放螢幕保持開啟
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home button is handled; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:  // 設定 Hamburger Icon 的顯示與開關
                // checkIsBusy shows its own toast, so the press is consumed silently here.
                if(checkIsBusy()) {
                    return true;
                }
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While a sync or upload is busy, back is swallowed so the screen cannot close mid-transfer;
     * otherwise an open drawer is closed before back leaves the activity.
     */
    public void onBackPressed() {
        if(checkIsBusy()) {
            return;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout); // DrawerLayout
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns false at the first permission not granted. A null context, a null array or an empty
     * array all return true because no check runs.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 顯示要求的權限陣列
        if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                // Logs each requested permission name for debugging.
                Log.d(TAG + "permission ", "" + permission);
            }
        }
        switch (requestCode) {
            case PERMISSION_REQUEST:
                // Every permission must be granted; a denial, or an empty result as from a
                // cancelled prompt, closes the screen before the checks below.
                if (grantResults.length > 0 && hasPermissions(this, PERMISSIONS)) {
                    Log.d(TAG, "permission get");
                } else {
                    Log.d(TAG, "permission fail");
                    // Returning here keeps the Bluetooth and location checks from running on a
                    // closed screen.
                    finish();
                    return;
                }
                break;
            default:
                break;
        }
        // Runs for any request code, after a grant.
        checkBluetooth();
        // Location is checked after Bluetooth, so a device without Bluetooth finishes before the
        // location dialog appears.
        checkLocationService();
        LogcatUtil.start();
        // 建立檔案資料夾
        FileUtil.createFolders(Const.rawDataPath, Const.uploadPath, Const.backupPath);
    }

    /**
     * A null default adapter means the device has no Bluetooth hardware, so the app cannot work
     * and the screen closes; an adapter that is off is switched on without asking the user.
     */
    private void checkBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 不支援藍牙
        if (bluetoothAdapter == null) {
            Toast.makeText(getBaseContext(), "此裝置無藍芽介面，無法使用此App", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // 開啟藍牙
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * The dialog appears only when both the GPS and network providers are off; one enabled
     * provider is enough. OK opens the system location settings, and the dialog offers no other
     * choice.
     */
    private void checkLocationService() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled && !networkEnabled) {  // 未開啟定位服務
            new AlertDialog.Builder(MainActivityPersonal.this)
                    .setMessage("藍芽裝置搜尋功能需使用定位服務，請開啟定位服務")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {  // 按下 OK
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .show();
        }
    }

    /**
     * Runs on every resume, so the preferences, title, listeners and drawer are refreshed and a
     * patient name changed on another screen shows on return.
     */
    private void initComponent() {
        infoSharedPref = getSharedPreferences(getString(R.string.preference_info_personal), MODE_PRIVATE);
        oauthSharedPref = getSharedPreferences(getString(R.string.preference_oauth_personal), MODE_PRIVATE);
        statusTextView = findViewById(R.id.statusTextView);
        initActionBar();
        initNavigationView();
        updateSyncState();
    }

    /**
     * setSupportActionBar must come before getSupportActionBar, which would otherwise return no
     * bar to set up.
     */
    private void initActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);  // 使用 Toolbar 作為 AppBar (action bar)
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);  // 設定自己圖示
        actionBar.setDisplayShowTitleEnabled(false);  // 不顯示預設標題
        actionBar.setCustomView(LayoutInflater.from(this).inflate(R.layout.actionbar_main, null));  // 使用自訂的 actionbar
        actionBar.setDisplayShowCustomEnabled(true);  // 開啟自訂 actionbar 顯示
        String key = getString(R.string.info_patient_name_personal);
        // With no stored name, the title is left blank.
        String patientName = infoSharedPref.getString(key, "");
        TextView titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setText(patientName);

        actionRefresh = findViewById(R.id.action_refresh);
        // A tap during a busy sync or upload only shows the busy toast.
        actionRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(checkIsBusy()) {
                    return;
                }
                connectWrist();
            }
        });
    }

    /**
     * Each item closes the drawer after its action.
     */
    private void initNavigationView() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch(menuItem.getItemId()) {
                    case R.id.menu_user_info:
                        showUserInfo();
                        break;
                    case R.id.menu_pair:
                        showPairActivity();
                        break;
                    case R.id.menu_upload:
                        prepareUpload();
                        break;
                    case R.id.menu_logout:
                        // With activity records still pending, a warning dialog comes first; its
                        // confirm leads to the same password dialog as the direct path.
                        if(activityStorage.hasNotUploadedFile()) {
                            showNotUploadedLogoutDialog();
                        }
                        else {
                            showConfirmLogoutDialog();
                        }
                        break;
                    default:
                        break;
                }
                mDrawerLayout.closeDrawers();
                // Returning false leaves no item highlighted.
                return false;  // 回傳 false 不顯示選取後的反灰效果
            }
        });
    }

    /**
     * Counts only activity records, not ECG record files; for example, 3 pending records give
     * "有3筆活動紀錄尚未上傳".
     */
    private void updateSyncState() {
        int notUploadedCount = activityStorage.getNotUploadedCount();
        statusTextView.setText(String.format("有%d筆活動紀錄尚未上傳", notUploadedCount));
    }

    /**
     * Builds a new adapter on each call instead of updating the old one, so the list always
     * matches the storage's current contents.
     */
    private void loadActivityList() {
        activityList = activityStorage.getList();
        Collections.sort(activityList, new Comparator<Activity>() {
            @Override
            public int compare(Activity o1, Activity o2) {
                // Arguments are reversed to sort descending: a record synced at 12:00 comes before
                // one synced at 10:00.
                return o2.syncTime.compareTo(o1.syncTime);
            }
        });

        ListView statusListView = findViewById(R.id.statusListView);
        ActivityUploadStatusAdapter adapter = new ActivityUploadStatusAdapter(this, activityList);
        statusListView.setAdapter(adapter);
    }

    private void showUserInfo() {
        Intent intent = new Intent(this, InfoActivityPersonal.class);
        startActivity(intent);
    }

    private void showQualityCheck() {
        Intent intent = new Intent(this, QualityCheckActivity.class);
        startActivity(intent);
    }

    /**
     * The "personal" extra tells the pairing screen which edition's data to use.
     */
    private void showPairActivity() {
        Intent intent = new Intent(this, PairActivity.class);
        intent.putExtra("version", "personal");
        startActivity(intent);
    }

    /**
     * The negative button has no listener, so cancel just closes the dialog and the user stays
     * logged in.
     */
    private void showNotUploadedLogoutDialog() {
        new AlertDialog.Builder(MainActivityPersonal.this)
                .setMessage("仍有檔案未上傳，是否繼續進行登出?")
                .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showConfirmLogoutDialog();
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Shows the masked account and passes the typed password to authUtil.verifyAccount; the answer
     * arrives in verifyAccountCallback, which decides whether logout happens.
     */
    private void showConfirmLogoutDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_confirm_logout, null);
        TextView accountTextView = dialogView.findViewById(R.id.accountTextView);
        EditText passwordEditText = dialogView.findViewById(R.id.passwordEditText);

        String currentAccount = authUtil.getCurrentAccount();
        String accountHint = getAccountHint(currentAccount);
        accountTextView.setText(String.format("帳號：%s", accountHint));

        new AlertDialog.Builder(this).setView(dialogView)
                .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String password = passwordEditText.getText().toString();
                        authUtil.verifyAccount(currentAccount, password, verifyAccountCallback);
                    }
                }).setNegativeButton("取消", null).show();
    }

    private String getAccountHint(String accountName) {
        char[] accountCharArray = accountName.toCharArray();
        for(int i = 0; i < accountName.length(); i++) {
            if(i % 4 == 2 || i % 4 == 3) {
                if(accountCharArray[i] != '@' & accountCharArray[i] != '.') {
                    accountCharArray[i] = '*';
                }
            }
        }
        return String.valueOf(accountCharArray);
    }

    /**
     * Reads the paired device and patient fields on each tap, so a pairing changed elsewhere takes
     * effect on the next sync. A false result from sync is shown as a wristband that is already
     * connected.
     */
    private void connectWrist() {
        String deviceAddress = infoSharedPref.getString(getString(R.string.info_device_address_personal), "");
        String deviceName = infoSharedPref.getString(getString(R.string.info_device_name_personal), "");
        String patientName = infoSharedPref.getString(getString(R.string.info_patient_name_personal), "");
        String patientID = infoSharedPref.getString(getString(R.string.info_patient_id_personal), "");
        boolean actionResult = bluetoothUtil.sync(deviceName, deviceAddress, patientName, patientID);
        if(actionResult) {
            statusTextView.setText("手環連線中...請確保手環螢幕已點亮");
        }
        else {
            Toast.makeText(this, "手環已連線，請勿重複點選按鈕", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ECG record files take priority. Activity files are uploaded directly only when no record
     * files are pending; otherwise they follow through onUploadFinish. With nothing pending, the
     * refresh button disabled at connect is enabled again here.
     */
    private void prepareUpload() {
        if(recordDataStorage.getNotUploadedCount() != 0) {
            uploadRecordFiles();
        }
        else if(activityStorage.getNotUploadedCount() != 0) {
            uploadActivityFiles();
        }
        else {
            Toast.makeText(this, "無檔案可供上傳", Toast.LENGTH_LONG).show();
            actionRefresh.setEnabled(true);
        }
    }

    /**
     * Resetting the flag lets the first error of this new run show its dialog.
     */
    private void uploadRecordFiles() {
        String accessToken = authUtil.getAccessToken();
        suppressErrorDialog = false;
        uploadUtil.uploadFiles(accessToken, Const.uploadPath);
    }

    private void uploadActivityFiles() {
        String accessToken = authUtil.getAccessToken();
        suppressErrorDialog = false;
        uploadUtil.uploadActivity(accessToken);
    }

    /**
     * Needs both bluetoothUtil and uploadUtil built, which onResume does; the busy toast is shown
     * here so callers only need to return.
     */
    private boolean checkIsBusy() {
        if(bluetoothUtil.isBusy() || uploadUtil.isBusy()) {
            Toast.makeText(this, "請等待同步完成後再進行操作", Toast.LENGTH_SHORT).show();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Every callback that touches views posts to the UI thread with runOnUiThread. onSyncProgress
     * and onDisconnect do their file work on the calling thread before posting.
     */
    private BluetoothUtil.BluetoothUtilListener bluetoothUtilListener = new BluetoothUtil.BluetoothUtilListener() {
        public void onConnect() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The button stays disabled through the sync and the upload chain that
                    // onDisconnect starts.
                    actionRefresh.setEnabled(false);
                    statusTextView.setText("手環已連線");
                }
            });
        }

        public void onTimeUpdate() {
            runOnUiThread(new Runnable() {
                public void run() {
                    statusTextView.setText("更新手環時間中...");
                }
            });
        }

        public void onSleepDataSync() {
            runOnUiThread(new Runnable() {
                public void run() {
                    statusTextView.setText("同步睡眠紀錄中...");
                }
            });
        }

        public void onSevenDaysActivityDataSync() {
            runOnUiThread(new Runnable() {
                public void run() {
                    statusTextView.setText("同步活動紀錄中...");
                }
            });
        }

        // The progress starts at 0 out of the total ECG count reported by the device.
        public void onSyncBegin(final int ecgListCount) {
            runOnUiThread(new Runnable() {
                public void run() {
                    statusTextView.setText(String.format("接收ECG紀錄中... (0/%d)", ecgListCount));
                }
            });
        }

        // Reads the patient fields again for every ECG record and saves it through
        // FileUtil.processFile before updating the progress text.
        public void onSyncProgress(final int index, final int ecgListCount, final int newTime, final ECGRawInfo info) {
            String key = getString(R.string.info_device_name_personal);
            String device = infoSharedPref.getString(key, "");
            key = getString(R.string.info_patient_id_personal);
            String patientID = infoSharedPref.getString(key, "");
            key = getString(R.string.info_patient_birth_personal);
            String patientBirth = infoSharedPref.getString(key, "");
            // A blank stored birth, gender, priority or duration is replaced with a default, so
            // processFile never receives an empty string for these four fields.
            if(patientBirth.equals("")) {
                patientBirth = "1900-00-00";
            }
            key = getString(R.string.info_patient_name_personal);
            String patientName = infoSharedPref.getString(key, "");
            key = getString(R.string.info_patient_sex_personal);
            String patientGender = infoSharedPref.getString(key, "");
            if(patientGender.equals("")) {
                patientGender = "N";
            }
            key = getString(R.string.info_patient_priority_personal);
            String patientPriority = infoSharedPref.getString(key, "");
            if(patientPriority.equals("")) {
                patientPriority = "0";
            }
            key = getString(R.string.info_duration_personal);
            String duration = infoSharedPref.getString(key, "");
            if(duration.equals("")) {
                duration = "0";
            }
            key = getString(R.string.info_patient_serial_no_personal);
            String patientSerialNo = infoSharedPref.getString(key, "");
            key = getString(R.string.info_patient_start_date_personal);
            // Here the default applies only when the key is absent; a stored empty string passes
            // through unchanged.
            String startDate = infoSharedPref.getString(key, "1900-01-01");
            key = getString(R.string.info_patient_site_personal);
            String site = infoSharedPref.getString(key, "");
            FileUtil.processFile(device, info, recordDataStorage, patientID, patientBirth, patientName, patientGender, patientPriority, duration, patientSerialNo, startDate, site);
            runOnUiThread(new Runnable() {
                public void run() {
                    statusTextView.setText(String.format("接收ECG紀錄中... (%d/%d)", index, ecgListCount));
                }
            });
        }

        public void onSyncFinish(final int successCount, final int errorCount) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Shows success and error counts, not a position: 5 saved and 1 failed shows
                    // "(5/1)".
                    statusTextView.setText(String.format("接收ECG紀錄完成 (%d/%d)", successCount, errorCount));
                }
            });
        }

        // Only the record count is shown here; the activity file is handled in onDisconnect.
        public void onSyncActivityFinish(QuanotraActivityData[] activityData) {
            runOnUiThread(new Runnable() {
                public void run() {
                    statusTextView.setText(String.format("接收活動紀錄完成 (%d筆)", activityData.length));
                }
            });
        }

        // When an activity file is present, it is copied to a backup named
        // device_name_id_yyyyMMdd_HHmmss.txt and recorded as an Activity. For example, device "D",
        // name "N" and ID "7" give "D_N_7_" followed by the sync time and ".txt".
        public void onDisconnect() {
            String activityPath = Const.recordPath + "Activity.txt";
            File activityFile = new File(activityPath);
            if(activityFile.exists()) {
                String key = getString(R.string.info_device_name_personal);
                String device = infoSharedPref.getString(key, "");

                key = getString(R.string.info_patient_id_personal);
                String patientID = infoSharedPref.getString(key, "");

                key = getString(R.string.info_patient_birth_personal);
                // Unlike onSyncProgress, the birth and gender defaults apply only to absent keys,
                // so stored empty strings are kept.
                String patientBirth = infoSharedPref.getString(key, "1900-00-00");

                key = getString(R.string.info_patient_name_personal);
                String patientName = infoSharedPref.getString(key, "");

                key = getString(R.string.info_patient_sex_personal);
                String patientGender = infoSharedPref.getString(key, "N");

                DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                Date syncTime = new Date();
                String backupFileName = device + "_" + patientName + "_" + patientID + "_" + dateFormat.format(syncTime) + ".txt";
                Activity activity = new Activity(patientID, patientName, patientGender, patientBirth, device, backupFileName, syncTime);
                FileUtil.copyActivityData(backupFileName, activity);
                // A separate storage instance with the same "personal" scope records the new
                // activity.
                ActivityStorage tmpActivityStorage = new ActivityStorage(MainActivityPersonal.this, "personal");
                tmpActivityStorage.add(activity);
            }
            // The list reload and prepareUpload run after every disconnect, even when no activity
            // file existed, so pending ECG records from the sync are uploaded.
            runOnUiThread(new Runnable() {
                public void run() {
                    loadActivityList();
                    prepareUpload();
                }
            });
        }

        public void onError(final Error error) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The error is passed to ErrorManager with this activity as its context.
                    new ErrorManager(MainActivityPersonal.this, error);
                }
            });
        }
    };

    /**
     * Callbacks for uploading ECG record files, started by uploadRecordFiles.
     */
    private UploadUtil.UploadUtilListener uploadUtilListener = new UploadUtil.UploadUtilListener() {
        public void onUploadProgress(final int index, final int totalFiles, final int status) {
            runOnUiThread(new Runnable() {
                public void run() {
                    statusTextView.setText(String.format("ECG紀錄上傳中... (%d/%d)", index, totalFiles));
                }
            });
        }

        public void onUploadFinish(final int successCount, final int errorCount) {
            runOnUiThread(new Runnable() {
                public void run() {
                    statusTextView.setText(String.format("ECG紀錄上傳完成 (%d/%d)", successCount, errorCount));
                    Toast.makeText(MainActivityPersonal.this, "ECG紀錄上傳完成", Toast.LENGTH_LONG).show();

                    // Chains into the activity upload when activity records are pending, keeping
                    // the refresh button disabled until that upload ends.
                    if(activityStorage.hasNotUploadedFile()) {
                        uploadActivityFiles();
                    }
                    else {
                        actionRefresh.setEnabled(true);
                    }
                }
            });
        }

        public void onError() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Only the first error in a run opens a dialog; later errors only re-enable
                    // the button.
                    if(!suppressErrorDialog) {
                        suppressErrorDialog = true;
                        new AlertDialog.Builder(MainActivityPersonal.this).setMessage("ECG紀錄上傳失敗，請檢查網路連線。").setPositiveButton(R.string.ok, null).show();
                    }
                    actionRefresh.setEnabled(true);
                }
            });
        }
    };

    /**
     * Callbacks for uploading activity records, started by uploadActivityFiles directly or after
     * the ECG upload finishes.
     */
    private UploadUtil.UploadActivityListener uploadActivityListener = new UploadUtil.UploadActivityListener() {
        public void onProgress(final int index, final int activityListCount) {
            runOnUiThread(new Runnable() {
                public void run() {
                    statusTextView.setText(String.format("活動紀錄上傳中... (%d/%d)", index, activityListCount));
                }
            });
        }

        public void onFinish(final int successCount, final int errorCount) {
            runOnUiThread(new Runnable() {
                public void run() {
                    statusTextView.setText(String.format("活動紀錄上傳完成 (%d/%d)", successCount, errorCount));
                    Toast.makeText(MainActivityPersonal.this, "活動紀錄上傳完成", Toast.LENGTH_LONG).show();
                    // Reloading the list lets the new upload states show in the adapter.
                    loadActivityList();
                    actionRefresh.setEnabled(true);
                }
            });
        }

        public void onError() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(!suppressErrorDialog) {
                        suppressErrorDialog = true;
                        new AlertDialog.Builder(MainActivityPersonal.this).setMessage("活動紀錄上傳失敗，請檢查網路連線。").setPositiveButton(R.string.ok, null).show();
                    }
                    actionRefresh.setEnabled(true);
                }
            });
        }
    };

    /**
     * Callbacks for note updates passed to UploadUtil; unlike the upload listeners, every error
     * shows its own toast, with no suppression flag.
     */
    private UploadUtil.UpdateNoteListener updateNoteListener = new UploadUtil.UpdateNoteListener() {
        public void onUpdateProgress(final int index, final int recordListCount) {
            runOnUiThread(new Runnable() {
                public void run() {
                    statusTextView.setText(String.format("更新備註中... (%d/%d)", index, recordListCount));
                }
            });
        }

        public void onUpdateFinish(final int successCount, final int errorCount) {
            runOnUiThread(new Runnable() {
                public void run() {
                    statusTextView.setText(String.format("更新備註完成 (%d/%d)", successCount, errorCount));
                    Toast.makeText(MainActivityPersonal.this, "更新備註完成", Toast.LENGTH_LONG).show();
                    actionRefresh.setEnabled(true);
                }
            });
        }

        public void onError() {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivityPersonal.this, "更新備註失敗", Toast.LENGTH_SHORT).show();
                    actionRefresh.setEnabled(true);
                }
            });
        }
    };

    /**
     * Called by authUtil.verifyAccount from the logout dialog; only a passing result calls
     * authUtil.logout, and a wrong password keeps the session with an error dialog.
     */
    AuthUtil.VerifyAccountCallback verifyAccountCallback = new AuthUtil.VerifyAccountCallback() {
        public void onResult(boolean isPass) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(isPass) {
                        authUtil.logout();
                    }
                    else {
                        new AlertDialog.Builder(MainActivityPersonal.this).setTitle("登出失敗").setMessage("密碼錯誤。").setPositiveButton("OK", null).show();
                    }
                }
            });
        }

        public void onError(String errorMessage) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Two known English validation messages are shown in Chinese; any other
                    // message appears as received.
                    String message = errorMessage.replace("The password field is required.", "密碼必須填寫。")
                            .replace("The password must be at least 6 characters.", "密碼長度至少6字母。");
                    new AlertDialog.Builder(MainActivityPersonal.this).setTitle("登出失敗").setMessage(message).setPositiveButton("OK", null).show();
                }
            });
        }
    };
}
