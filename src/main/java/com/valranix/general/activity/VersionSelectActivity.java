/*
 * Entry screen that obtains the Bluetooth permissions, makes sure Bluetooth and a location
 * provider are on, and routes to a main or login screen. Permissions are requested again on every
 * onResume while any is missing. The Bluetooth and location checks run at creation when
 * permissions are already held, or after the user answers the request. onResume then asks
 * VersionUtil which version is set, opens that main screen and finishes this one; with none set it
 * wires the two buttons to the login screens.
 */
package com.valranix.general.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.valranix.general.R;
import com.valranix.general.util.LogcatUtil;
import com.valranix.general.util.PermissionUtil;
import com.valranix.general.util.VersionUtil;

public class VersionSelectActivity extends AppCompatActivity {

    private final static String TAG = VersionSelectActivity.class.getSimpleName();

    // 獲取授權
    private final int PERMISSION_REQUEST = 0x0A01;
    /**
     * Chosen once per instance from the running SDK: Android 12 (S) and later list only
     * BLUETOOTH_CONNECT and BLUETOOTH_SCAN, earlier releases the legacy Bluetooth permissions plus
     * coarse and fine location.
     */
    private final String[] PERMISSIONS = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
            new String[] {
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
            }
            :
            new String[] {
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_select);

        // When PermissionUtil.checkPermissions reports false, the device checks wait for
        // onRequestPermissionsResult.
        if (PermissionUtil.checkPermissions(this, PERMISSIONS)) {
            checkBluetooth();
            checkLocationService();
        }

        LogcatUtil.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 判斷是否有權限
        if (!hasPermissions(this, PERMISSIONS)) {
            // Runs on every resume while any listed permission is missing; the answer comes back
            // through onRequestPermissionsResult with this request code.
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST);
        }

        VersionUtil versionUtil = new VersionUtil(this);
        // The professional check comes first, so if VersionUtil reported both versions the
        // professional main screen would open.
        if (versionUtil.isProVersion()) {
            showMainActivityProfessional();
        } else if(versionUtil.isPersonalVersion()) {
            showMainActivityPersonal();
        } else {
            // Listeners are attached only when no version is set, and again on each such resume.
            Button personalButton = findViewById(R.id.personalButton);
            personalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoginActivityPersonal();
                }
            });

            Button professionalButton = findViewById(R.id.professionalButton);
            professionalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoginActivityProfessional();
                }
            });
        }
    }

    // 檢查權限
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context, a null array or an empty array yields true; otherwise the first
        // permission not granted returns false.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    // 獲取使用者權限回應結果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Logging only; the decision below rereads the grant state instead of using grantResults.
        if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                Log.d(TAG + "permission ", "" + permission);
            }
        }

        // 回應權限回傳碼
        switch (requestCode) {
            // An empty grantResults array means the request was interrupted, and it is handled
            // like a denial.
            case PERMISSION_REQUEST:
                // Every permission must be granted; a denial of any of them closes the screen before
                // the checks below.
                if (grantResults.length > 0 && hasPermissions(this, PERMISSIONS)) {
                    Log.d(TAG, "permission get");
                } else {
                    Log.d(TAG, "permission fail");
                    this.finish();
                    return;
                }
                break;
        }

        // 檢查Bluetooth 是否開啟
        checkBluetooth();
        checkLocationService();
        // Any other request code also falls through to these checks; LogcatUtil.start was already
        // called in onCreate and is called again after each permission answer.
        LogcatUtil.start();
    }

    private void checkBluetooth() {
        // 判斷此裝置是否有藍芽介面
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No default adapter means the device has no Bluetooth, so this screen closes after the
        // toast.
        if (bluetoothAdapter == null) {
            Toast.makeText(getBaseContext(), "此裝置無藍芽介面，無法使用此App", Toast.LENGTH_SHORT).show();  // Device does not support Bluetooth
            finish();
            return;
        }
        // 判斷此裝置是否有開藍芽
        if (bluetoothAdapter.isEnabled()) {
            return;
        }
        // Turns Bluetooth on directly, without a user prompt, when it is present but off.
        bluetoothAdapter.enable();
    }

    private void checkLocationService() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Without a location service the check is skipped.
        if (locationManager == null) return;

        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either the GPS or the network provider being on is enough; the dialog appears only when
        // both are off.
        if (!gpsProvider && !networkProvider) {
            new AlertDialog.Builder(this)
                .setMessage("藍芽裝置搜尋功能需使用定位服務，請開啟定位服務")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens the system location settings; dismissing the dialog is the only
                        // other way out.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                }).show();
        }
    }

    /**
     * Login screens are started without finishing this one, so Back returns here.
     */
    private void showLoginActivityProfessional() {
        Intent intent = new Intent(this, LoginActivityProfessional.class);
        startActivity(intent);
    }

    private void showLoginActivityPersonal() {
        Intent intent = new Intent(this, LoginActivityPersonal.class);
        startActivity(intent);
    }

    /**
     * Main screens finish this activity after starting, so Back from them does not land on the
     * version choice again.
     */
    private void showMainActivityProfessional() {
        Intent intent = new Intent(this, MainActivityProfessional.class);
        startActivity(intent);
        finish();
    }

    private void showMainActivityPersonal() {
        Intent intent = new Intent(this, MainActivityPersonal.class);
        startActivity(intent);
        finish();
    }
}
