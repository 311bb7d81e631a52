/*
 * Edits the professional version's patient name and address and shows the paired Bluetooth device,
 * storing everything in the professional SharedPreferences file through one shared editor. The
 * flow matches the personal settings screen. Complete, or Yes on the back-press dialog, saves and
 * calls setProVersion when no version is set, then either leaves or prompts for pairing.
 * closeSettingWhenPaired lets onResume leave once PairActivity has stored an address. Leaving
 * depends on the launching intent: closeSettingActivity forwards its 'mode' extra to
 * MainActivityProfessional and does nothing when that intent carries no extras.
 */
package com.valranix.general.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valranix.general.R;
import com.valranix.general.util.RecordDataStorage;
import com.valranix.general.util.VersionUtil;

public class SettingActivityProfessional extends AppCompatActivity {

    private EditText nameEditText;
    private EditText addressEditText;

    /**
     * Created once in initComponent; saveInfo and resetSetting both write through it.
     */
    private SharedPreferences infoSharedPref;
    private SharedPreferences.Editor infoEditor;

    private TextView pairedDeviceTextView;
    private String deviceName = "";

    private VersionUtil versionUtil;

    /**
     * True after the pairing prompt was shown, so that onResume closes the screen once a device
     * address is saved; the pair button resets it.
     */
    private boolean closeSettingWhenPaired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_professional);
        initComponent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This only leaves when the launching intent had extras, because closeSettingActivity
        // returns early otherwise.
        if (closeSettingWhenPaired == true && !checkIsNotPaired()) {
            closeSettingActivity();
        }
        // Refreshed on every resume so that a name stored by PairActivity appears when returning.
        deviceName = infoSharedPref.getString(getString(R.string.info_device_name_professional), "");
        pairedDeviceTextView = findViewById(R.id.pairedDeviceTextView);
        pairedDeviceTextView.setText(!deviceName.equals("") ? deviceName : "尚未配對");
    }

    @Override
    public void onBackPressed() {
        // Back always opens the save dialog instead of finishing this screen.
        askIfComplete();
    }

    private void initComponent() {
        infoSharedPref = getSharedPreferences(getString(R.string.preference_info_professional), Context.MODE_PRIVATE);
        infoEditor = infoSharedPref.edit();
        versionUtil = new VersionUtil(this);

        RecordDataStorage recordDataStorage = new RecordDataStorage(this, "professional");

        Button clearSettingButton = findViewById(R.id.clearSettingButton);
        // Enabled only when RecordDataStorage reports no file still waiting; the state is read
        // once at creation.
        clearSettingButton.setEnabled(!recordDataStorage.hasNotUploadedFile());
        clearSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askResetSetting();
            }
        });

        nameEditText = findViewById(R.id.nameEditText);
        nameEditText.setText(infoSharedPref.getString(getString(R.string.info_patient_name_professional), ""));

        addressEditText = findViewById(R.id.addressEditText);
        addressEditText.setText(infoSharedPref.getString(getString(R.string.info_patient_address_professional), ""));

        deviceName = infoSharedPref.getString(getString(R.string.info_device_name_professional), "");
        pairedDeviceTextView = findViewById(R.id.pairedDeviceTextView);
        pairedDeviceTextView.setText(!deviceName.equals("") ? deviceName : "尚未配對");

        Button pairDeviceButton = findViewById(R.id.pairDeviceButton);
        pairDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag keeps this screen open after a pairing started by hand.
                closeSettingWhenPaired = false;
                showPairActivity();
            }
        });

        findViewById(R.id.settingLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The input service is looked up on each touch; the keyboard is hidden only when
                // some view has focus.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View currentFocus = getCurrentFocus();
                if(imm != null && currentFocus != null)
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                // Returning false leaves the event unconsumed, so normal touch handling continues.
                return false;
            }
        });

        Button completeButton = findViewById(R.id.completeButton);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInfo();
                // setProVersion runs only when isVersionSet reports false.
                if (!versionUtil.isVersionSet()) versionUtil.setProVersion();
                if (checkIsNotPaired()) {
                    showNotPairedAlert();
                } else {
                    closeSettingActivity();
                }
            }
        });
    }

    /**
     * The flag is set whether the user taps Yes or dismisses the dialog, so any later resume with
     * a stored address leaves the screen.
     */
    private void showNotPairedAlert() {
        new AlertDialog.Builder(this)
            .setMessage("藍芽裝置尚未配對，請按壓手環按鈕啟動裝置後點選「是」進行配對")
            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showPairActivity();
                }
            }).show();
        closeSettingWhenPaired = true;
    }

    private void showPairActivity() {
        Intent intent = new Intent(this, PairActivity.class);
        intent.putExtra("version", "professional");
        startActivity(intent);
    }

    /**
     * Empties the professional RecordDataStorage list; used only by resetSetting.
     */
    private void clearUploadStatus() {
        RecordDataStorage recordDataStorage = new RecordDataStorage(this, "professional");
        recordDataStorage.clearList();
    }

    private void askResetSetting() {
        new AlertDialog.Builder(this)
            .setMessage("確認清除已輸入資料?")
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    resetSetting();
                }
            }).setNegativeButton(R.string.no, null)
            .show();
    }

    /**
     * Blanks both fields before saveInfo so the stored name and address become empty, then clears
     * the device keys, which makes checkIsNotPaired true; the label is set here because onResume
     * does not run.
     */
    private void resetSetting() {
        nameEditText.setText("");
        addressEditText.setText("");
        saveInfo();
        infoEditor.putString(getString(R.string.info_device_address_professional), "");
        infoEditor.putString(getString(R.string.info_device_name_professional), "");
        infoEditor.apply();
        clearUploadStatus();
        pairedDeviceTextView.setText("尚未配對");
        Toast.makeText(this, "資料已清除", Toast.LENGTH_LONG).show();
    }

    /**
     * No skips saving but still calls closeSettingActivity, which leaves only when the launching
     * intent had extras.
     */
    private void askIfComplete() {
        new AlertDialog.Builder(this)
            .setMessage("是否儲存本頁面目前資料?")
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveInfo();
                    if (!versionUtil.isVersionSet()) versionUtil.setProVersion();
                    if (checkIsNotPaired()) {
                        showNotPairedAlert();
                    } else {
                        closeSettingActivity();
                    }
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    closeSettingActivity();
                }
            }).show();
    }

    /**
     * Pairing depends on the stored address alone; an absent key reads as empty and so counts as
     * not paired.
     */
    private boolean checkIsNotPaired() {
        String savedBtAddress = infoSharedPref.getString(getString(R.string.info_device_address_professional), "");
        return savedBtAddress.equals("");
    }

    private void saveInfo() {
        String name = nameEditText.getText().toString();
        String address = addressEditText.getText().toString();
        infoEditor.putString(getString(R.string.info_patient_name_professional), name);
        infoEditor.putString(getString(R.string.info_patient_address_professional), address);
        infoEditor.apply();
    }

    private void closeSettingActivity() {
        // With no extras at all the method returns and the screen stays open; with extras but no
        // 'mode' key, getString gives null and that null is forwarded.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) return;

        String mode = bundle.getString("mode");

        Intent intent = new Intent(this, MainActivityProfessional.class);
        intent.putExtra("mode", mode);

        // finishAffinity clears this task's activities of the same affinity before the main screen
        // starts, so Back does not return here.
        finishAffinity();
        startActivity(intent);
    }
}
