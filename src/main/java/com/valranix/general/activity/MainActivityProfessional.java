/*
 * Main screen of the professional build. It syncs ECG records from a Bluetooth wristband, lists
 * the stored records and then either uploads them (realtime mode) or only reports them as kept
 * (offline mode). initComponent picks the mode from the launching intent or from whether an access
 * token exists, and the mode decides which drawer items show and what prepareUpload does.
 * BluetoothUtil and UploadUtil report through the two listener fields, which wrap their view
 * changes in runOnUiThread. A sync needs an ID set first, either through the ID dialog or the OCR
 * scan, and each received record is written with the current id and birth; checkIsBusy blocks user
 * actions while either helper is working.
 */
package com.valranix.general.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.material.navigation.NavigationView;
import com.valranix.general.Const;
import com.valranix.general.R;
import com.valranix.general.Record;
import com.valranix.general.adapter.UploadStatusAdapterProfessional;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class MainActivityProfessional extends AppCompatActivity {
    private static final String TAG = MainActivityProfessional.class.getSimpleName();

    private String mode;
    /**
     * Request code that onRequestPermissionsResult checks before it judges the grant results.
     */
    private final int PERMISSION_REQUEST = 2561;
    private final String[] PERMISSIONS;
    {
        // The set is chosen per instance by SDK level: below Android 12 (S) it holds the legacy
        // Bluetooth and location permissions, and from S on it holds BLUETOOTH_CONNECT and
        // BLUETOOTH_SCAN. CAMERA is last in both arrays, and onRequestPermissionsResult relies on
        // that when it drops the last entry.
        PERMISSIONS = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? new String[] {
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA,
        } : new String[]{
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.CAMERA,
        };
    }

    private BluetoothUtil bluetoothUtil;
    private AuthUtil authUtil;
    private UploadUtil uploadUtil;

    private SharedPreferences infoSharedPref;

    private TextView statusTextView, idTextView;
    private DrawerLayout mDrawerLayout;
    private RecordDataStorage recordDataStorage;
    private AlertDialog setIdDialog;
    private EditText idEditText, birthEditText;

    private static final int RC_OCR_CAPTURE = 9003;

    /**
     * uploadFiles resets this to false and the upload onError sets it to true, so one upload run
     * shows at most one failure dialog however many files fail.
     */
    private Boolean suppressErrorDialog;

    /**
     * An empty string means not set. The refresh button refuses to sync while id is empty, every
     * received record is stored with these values, and both are cleared once an upload or save
     * starts.
     */
    private String id = "", birth = "";

    /**
     * Bluetooth callbacks. Apart from the file write in onSyncProgress, each one only changes
     * views, and it does so inside runOnUiThread.
     */
    private BluetoothUtil.BluetoothUtilListener bluetoothUtilListener = new BluetoothUtil.BluetoothUtilListener() {
        @Override
        public void onConnect() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusTextView.setText("手環已連線");
                }
            });
        }

        // A disconnect changes nothing on screen, so the status line keeps the last sync message.
        @Override
        public void onDisconnect() {

        }

        @Override
        public void onTimeUpdate() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusTextView.setText("更新手環時間中...");
                }
            });
        }

        @Override
        public void onSleepDataSync() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusTextView.setText("同步睡眠紀錄中...");
                }
            });
        }

        @Override
        public void onSevenDaysActivityDataSync() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusTextView.setText("同步活動紀錄中...");
                }
            });
        }

        // Activity data delivered here is ignored; only ECG records from onSyncProgress are
        // stored.
        @Override
        public void onSyncActivityFinish(QuanotraActivityData[] datas) {

        }

        @Override
        public void onSyncBegin(int syncTotalCount) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the counter starting at zero, e.g. a total of 5 reads "(0/5)". Each
                    // onSyncProgress then overwrites it with the running count.
                    statusTextView.setText(String.format("接收紀錄中... (0/%d)", syncTotalCount));
                }
            });
        }

        // Writes the record file on the calling thread before anything is posted to the UI. The
        // device name comes from preferences (empty if unset), and id and birth are read from the
        // fields as they are at that moment.
        @Override
        public void onSyncProgress(int syncedCount, int syncTotalCount, int index, ECGRawInfo ecgRawInfo) {
            // store the received record
            FileUtil.processFile(infoSharedPref.getString(getString(R.string.info_device_name_professional), ""), ecgRawInfo, recordDataStorage, id, birth);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusTextView.setText(String.format("接收紀錄中... (%d/%d)", syncedCount, syncTotalCount));
                    // Rebuilds the whole list after each record so it appears at once; every call
                    // creates a new adapter.
                    loadUploadStatus();
                }
            });
        }

        @Override
        public void onSyncFinish(int syncedCount, int syncTotalCount) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusTextView.setText(String.format("接收紀錄完成 (%d/%d)", syncedCount, syncTotalCount));
                    // A sync that moved no records ends with a toast and does not lead to upload.
                    if(syncedCount == 0) {
                        Toast.makeText(MainActivityProfessional.this, "沒有檔案需要同步", Toast.LENGTH_LONG).show();
                    }
                    else{
                        // When FileUtil.isAllZeroFiles reports true for the upload folder, the
                        // user is asked to measure again and nothing is uploaded or saved.
                        if (FileUtil.isAllZeroFiles(Const.uploadPath)) {
                            new AlertDialog.Builder(MainActivityProfessional.this)
                                    .setTitle("請再量測一次")
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                        else{
                            prepareUpload();
                        }
                    }
                }
            });
        }

        @Override
        public void onError(Error error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The ErrorManager is built only for what its constructor does; the instance
                    // is not kept.
                    new ErrorManager(MainActivityProfessional.this, error);
                }
            });
        }
    };

    private UploadUtil.UploadUtilListener uploadUtilListener = new UploadUtil.UploadUtilListener() {
        @Override
        public void onUploadProgress(int uploadedCount, int uploadTotalCount, int index) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusTextView.setText(String.format("紀錄上傳中... (%d/%d)", uploadedCount, uploadTotalCount));
                }
            });
        }

        @Override
        public void onUploadFinish(int uploadedCount, int uploadTotalCount) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusTextView.setText(String.format("紀錄上傳完成 (%d/%d)", uploadedCount, uploadTotalCount));
                    Toast.makeText(MainActivityProfessional.this, "上傳完成", Toast.LENGTH_LONG).show();
                    loadUploadStatus();
                }
            });
        }

        @Override
        public void onError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the first failure of a run opens the dialog; later failures in the same
                    // run are silent until uploadFiles resets the flag.
                    if(!suppressErrorDialog){
                        suppressErrorDialog = true;
                        new AlertDialog.Builder(MainActivityProfessional.this)
                                .setMessage("上傳失敗，請檢查網路連線。")
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_professional);

        // These steps run here only when PermissionUtil.checkPermissions returns true.
        // onRequestPermissionsResult repeats the same steps after a permission request.
        if (PermissionUtil.checkPermissions(this, PERMISSIONS)) {
            checkBluetooth();
            checkLocationService();
        }
        LogcatUtil.start();
        FileUtil.createFolders(Const.rawDataPath, Const.uploadPath, Const.backupPath); // 創建資料夾
        // The ID dialog is built once per activity instance. setIdBirth writes into its edit
        // texts, so it must exist before any setIdBirth call.
        initSetIdDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the screen on while the activity is visible; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The Bluetooth and upload helpers are built on the first resume and kept, so that a sync
        // or upload still under way after onPause's disconnect stays busy. authUtil must
        // exist before initComponent, which reads its access token. initComponent in turn sets
        // infoSharedPref and recordDataStorage, which the later init calls and loadUploadStatus
        // need.
        authUtil = new AuthUtil(this, "professional", null);
        if (bluetoothUtil == null) bluetoothUtil = new BluetoothUtil(this, bluetoothUtilListener);
        if (uploadUtil == null) uploadUtil = new UploadUtil(this, uploadUtilListener);

        initComponent();
        initActionBar();
        initNavigationView();
        updateSyncState();
        loadUploadStatus();

        // Offline mode skips the token-expiry check, since it may run with no token at all.
        if(mode.equals("offline")) return;

        authUtil.checkAccessTokenExpire(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the wristband link on every pause. The existing helpers are kept, so a later
        // resume reconnects through the same instance.
        bluetoothUtil.disconnect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // While a sync or upload runs, the home button is consumed without opening the
                // drawer.
                if(checkIsBusy()) return true;
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while busy; otherwise an open drawer is closed before back can leave the
        // activity.
        if(checkIsBusy()) return;

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful OCR result with data is handled. Slashes are removed from the birth
        // value, so "AA/BB/CC" becomes "AABBCC", and the ID dialog is dismissed because the values
        // have already been filled in.
        if (requestCode == RC_OCR_CAPTURE && resultCode == CommonStatusCodes.SUCCESS && data != null) {
            setIdDialog.dismiss();
            setIdBirth(data.getStringExtra("ID"),  data.getStringExtra("BIRTH").replace("/", ""));
            Toast.makeText(this, "辨識成功，請確認螢幕上方身分證字號是否正確。", Toast.LENGTH_LONG).show();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns true only if every listed permission is granted. A null context or null array, or an
     * empty array, also yields true.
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
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Logs the name of each requested permission, for any request code.
        if (permissions.length > 0) {
            for (String permission : permissions) {
                Log.d(TAG, permission);
            }
        }
        // An empty grantResults, as when the request is interrupted, counts as denied just like a
        // refused permission.
        if (requestCode == PERMISSION_REQUEST) {
            // Every Bluetooth and location permission must be granted. Denying any of them closes
            // the activity; CAMERA, the last, only serves the ID-card scan.
            if (grantResults.length <= 0 || !hasPermissions(this, Arrays.copyOf(PERMISSIONS, PERMISSIONS.length - 1))) {
                Log.d(TAG, "permission fail");
                finish();
                return;
            } else {
                Log.d(TAG, "permission get");
            }
        }
        // This runs for any request code, but not after finish() above.
        checkBluetooth();
        checkLocationService();
        LogcatUtil.start();
        FileUtil.createFolders(Const.rawDataPath, Const.uploadPath, Const.backupPath); // 創建資料夾
    }

    /**
     * A null default adapter means the device has no Bluetooth, and the activity closes. A
     * disabled adapter is switched on directly with enable(), without asking the user.
     */
    private void checkBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "此裝置無藍芽介面，無法使用此App", Toast.LENGTH_SHORT).show();
            finish();
        } else if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * Either GPS or network location being on is enough. Only when both are off does a dialog
     * offer the system location settings, and a missing LocationManager skips the check silently.
     */
    private void checkLocationService() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(locationManager == null) return;
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps && !network) {
            new AlertDialog.Builder(this)
                    .setMessage("藍芽裝置搜尋功能需使用定位服務，請開啟定位服務")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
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
     * Resolves mode in this order: an explicit "mode" extra wins, otherwise a non-empty access
     * token gives "realtime", otherwise "offline". For example, with no extras and a stored token
     * the mode is realtime. A non-offline mode with an empty token opens the login screen and
     * finishes, while the rest of the method still runs. Because onResume calls this on every
     * resume, the views and recordDataStorage are looked up or created again each time.
     */
    public void initComponent() {
        Bundle bundle = getIntent().getExtras();
        mode = "offline";
        if(bundle != null && bundle.containsKey("mode")){
            mode = bundle.getString("mode");
        }
        else if(!authUtil.getAccessToken().equals("")){
            mode = "realtime";
        }
        if(authUtil.getAccessToken().equals("") && !mode.equals("offline")){
            // return to login
            startActivity(new Intent(MainActivityProfessional.this, LoginActivityProfessional.class));
            finish();
        }

        infoSharedPref = getSharedPreferences(getString(R.string.preference_info_professional), Context.MODE_PRIVATE);

        TextView modeTextView = findViewById(R.id.modeTextView);
        modeTextView.setText(mode.equals("realtime") ? "即時模式" : "離線模式");
        // Any mode other than "realtime" gets the offline label and a red background; realtime
        // gets green.
        modeTextView.setBackgroundColor(Color.parseColor(mode.equals("realtime") ? "#009933" : "#ff0000"));

        statusTextView = findViewById(R.id.statusTextView);
        idTextView = findViewById(R.id.idTextView);

        Button setIdButton = findViewById(R.id.setIdButton);
        // Opening the ID dialog is blocked while busy. The listener is set again on each resume,
        // replacing the earlier one.
        setIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkIsBusy()) return;
                setIdDialog.show();
            }
        });

        recordDataStorage = new RecordDataStorage(getBaseContext(), "professional");
    }

    /**
     * The custom view from actionbar_main is attached with setCustomView before its title and
     * refresh button are found with findViewById. The title shows the patient name stored in
     * preferences, which is blank if none is stored.
     */
    private void initActionBar() {
        // init toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // init actionbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionBar.setDisplayShowTitleEnabled(false);
        View view =  LayoutInflater.from(this).inflate(R.layout.actionbar_main, null);
        actionBar.setCustomView(view);
        actionBar.setDisplayShowCustomEnabled(true);
        String patientNameKey = getString(R.string.info_patient_name_professional);
        String patientName = infoSharedPref.getString(patientNameKey, "");
        TextView titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setText(patientName);
        Button refreshActionButton = findViewById(R.id.action_refresh);
        refreshActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkIsBusy()) return;

                // Without an ID the sync is refused, and the dialog's OK button leads straight to
                // the ID dialog.
                if (id.equals("")) {

                    new AlertDialog.Builder(MainActivityProfessional.this)
                            .setTitle("身分證字號未設定")
                            .setMessage("需先設定身分證字號方能進行手環同步")
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    setIdDialog.show();
                                }
                            })
                            .show();
                }
                else{
                    // sync
                    connectWrist();
                }
            }
        });
    }

    /**
     * Every drawer choice closes the drawer. Upload goes through prepareUpload, so it follows the
     * same mode rule as an upload that follows a sync.
     */
    private void initNavigationView() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_user_info:
                        showUserInfo();
                        break;
                    case R.id.menu_upload:
                        prepareUpload();
                        break;
                    case R.id.menu_settings:
                        showSettingActivity();
                        break;
                    case R.id.menu_logout:
                        showConfirmLogoutDialog();
                        break;
                    case R.id.menu_login:
                        showLoginActivity();
                        break;
                }
                mDrawerLayout.closeDrawers();
                // Returning false leaves the tapped item unmarked as selected.
                return false;
            }
        });

        Menu navigationMenu = navigationView.getMenu();
        // Login shows only in offline mode and logout only otherwise, so exactly one of the two is
        // visible.
        navigationMenu.findItem(R.id.menu_login).setVisible(mode.equals("offline"));
        navigationMenu.findItem(R.id.menu_logout).setVisible(!mode.equals("offline"));
    }

    private void initSetIdDialog() {
        View subView = View.inflate(this, R.layout.dialog_set_id, null);
        idEditText = subView.findViewById(R.id.idEditText);
        birthEditText = subView.findViewById(R.id.birthEditText);
        Button scanCardButton = subView.findViewById(R.id.scanCardButton);
        scanCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOcrCaptureActivity();
            }
        });
        // Not cancelable, so only Confirm or Cancel closes it. Confirm stores the typed text
        // exactly as entered, empty strings included.
        setIdDialog = new AlertDialog.Builder(this)
                .setView(subView)
                .setPositiveButton("確認",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setIdBirth(idEditText.getText().toString(), birthEditText.getText().toString());
                            }
                        })
                .setNegativeButton("取消", null)
                .setCancelable(false)
                .create();
    }

    private void updateSyncState() {
        // The count comes from recordDataStorage, e.g. 3 gives "有3筆紀錄尚未上傳". Later sync or upload
        // messages overwrite it.
        statusTextView.setText(String.format("有%d筆紀錄尚未上傳", recordDataStorage.getNotUploadedCount()));
    }

    private void loadUploadStatus() {
        ArrayList<Record> list = recordDataStorage.getList();

        // Sorts newest first by comparing t2 to t1 on startTime; with start times A before B the
        // list shows B, then A.
        Collections.sort(list, new Comparator<Record>() {
            @Override
            public int compare(Record t1, Record t2) {
                return t2.startTime.compareTo(t1.startTime);
            }
        });

        ListView listView = findViewById(R.id.statusListView);
        ListAdapter listAdapter = new UploadStatusAdapterProfessional(this, list);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(checkIsBusy()) return;

                // The list captured here is the same sorted list given to the adapter, so a
                // clicked position maps to the row shown.
                String resultFilename = list.get(position).resultFilename;
                showDiagramActivity(resultFilename);
            }
        });
    }

    private void showOcrCaptureActivity() {
        Intent intent = new Intent(this, OcrCaptureActivity.class);
        // The OCR screen is asked for autofocus without flash, and its result comes back to
        // onActivityResult under RC_OCR_CAPTURE.
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        startActivityForResult(intent, RC_OCR_CAPTURE);
    }

    private void showDiagramActivity(String filename) {
        String path = Const.backupPath + filename;
        // Const.backupPath and the filename are joined with no separator added. A file that cannot
        // be read gives a toast instead of opening the diagram.
        if(!(new File(path).canRead())) {
            Toast.makeText(this, "檔案不存在，可能已被移動或刪除", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, DiagramActivity.class);
        intent.putExtra("filename", filename);
        startActivity(intent);
    }

    private void showUserInfo() {
        Intent intent = new Intent(this, InfoActivityProfessional.class);
        intent.putExtra("mode", mode);
        startActivity(intent);
    }

    private void showConfirmLogoutDialog() {
        new AlertDialog.Builder(this)
                .setMessage("確認登出")
                .setPositiveButton("確認",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                authUtil.logout();
                            }
                        })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showSettingActivity() {
        Intent intent = new Intent(this, SettingActivityProfessional.class);
        intent.putExtra("mode", mode);
        startActivity(intent);
        // Opening settings finishes this activity, as login does below, so coming back creates a
        // fresh instance that resolves the mode again.
        finish();
    }

    private void showLoginActivity() {
        startActivity(new Intent(this, LoginActivityProfessional.class));
        finish();
    }

    /**
     * Device name, address and patient name come from preferences with empty defaults, and age is
     * always passed as empty. A false result from sync is reported as an already connected
     * wristband.
     */
    private void connectWrist() {
        String deviceAddress = infoSharedPref.getString(getString(R.string.info_device_address_professional), "");
        String deviceName = infoSharedPref.getString(getString(R.string.info_device_name_professional), "");
        String userName = infoSharedPref.getString(getString(R.string.info_patient_name_professional), "");
        String age = "";

        // 開始連接手環
        boolean status = bluetoothUtil.sync(deviceName, deviceAddress, userName, age);
        if(status) {
            statusTextView.setText("手環連線中...請確保手環螢幕已點亮");
        }
        else{
            Toast.makeText(this, "手環已連線，請勿重複點選按鈕", Toast.LENGTH_SHORT).show();
        }
    }

    private void prepareUpload() {
        // check file exists
        if(recordDataStorage.getNotUploadedCount() == 0) {
            Toast.makeText(this, "無檔案可供" + (mode.equals("realtime") ? "上傳" : "儲存"), Toast.LENGTH_LONG).show();
            return;
        }
        if(mode.equals("realtime")) uploadFiles();
        else saveFiles();
    }

    private void uploadFiles() {
        // Re-arms the single failure dialog for this run. The ID is cleared right after the upload
        // starts, without waiting for it to finish; records already written keep the ID they were
        // stored with.
        suppressErrorDialog = false;

        // get access token
        String accessToken = authUtil.getAccessToken();
        // start upload to server
        uploadUtil.uploadFiles(accessToken, Const.uploadPath);
        setIdBirth("", "");
    }

    /**
     * Records stay in the upload folder where the sync put them. This lists the folder and, when
     * it holds any file, reports the save as finished and clears the ID.
     */
    private void saveFiles() {
        statusTextView.setText("紀錄儲存中...");
        File[] listOfFiles = new File(Const.uploadPath).listFiles();
        if(listOfFiles.length == 0){
            Toast.makeText(this, "無檔案可供儲存", Toast.LENGTH_LONG).show();
            return;
        }
        statusTextView.setText("紀錄儲存完成");
        setIdBirth("", "");
    }

    /**
     * Keeps the fields, the dialog inputs and the header line in step. Empty values show the
     * placeholder labels, so ("", "") reads "身份證字號 / 生日".
     */
    private void setIdBirth(String id, String birth){
        this.id = id;
        this.birth = birth;
        idEditText.setText(id);
        idEditText.requestFocus();
        birthEditText.setText(birth);

        idTextView.setText(String.format("%s / %s", id.equals("") ? "身份證字號" : id, birth.equals("") ? "生日" : birth));
    }

    private boolean checkIsBusy() {
        // True while either the Bluetooth sync or the upload is busy, after showing a wait toast.
        // Every caller returns early in that case.
        if(bluetoothUtil.isBusy() || uploadUtil.isBusy()) {
            Toast.makeText(this, "請等待同步完成後再進行操作", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
}
