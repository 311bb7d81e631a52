/*
 * Edits the personal version's patient profile (name, ID, sex, birth date) and shows the paired
 * Bluetooth device, keeping everything in one private SharedPreferences file that every method
 * writes through a single shared editor. initComponent loads the stored values into the views. The
 * Complete button and the Yes answer to the back-press dialog both run saveInfo and call
 * setPersonalVersion when isVersionSet reports false. They then either leave for
 * MainActivityPersonal or, when no device address is stored, prompt for pairing. The
 * closeSettingWhenPaired flag links that prompt to onResume, which closes the screen once
 * PairActivity has stored an address and otherwise refreshes the paired-device label.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.valranix.general.R;
import com.valranix.general.util.ActivityStorage;
import com.valranix.general.util.VersionUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SettingActivityPersonal extends AppCompatActivity {

    private TextView birthTextView;
    private TimePickerView birthTimePickerView;
    private EditText nameEditText;
    private EditText idEditText;

    /**
     * Created once in initComponent and reused; every write in this class goes through it and is
     * committed with apply.
     */
    private SharedPreferences infoSharedPref;
    private SharedPreferences.Editor infoEditor;

    private TextView pairedDeviceTextView;
    /**
     * Display name of the paired device, reread from preferences in initComponent and onResume; an
     * empty value makes the fallback label appear instead.
     */
    private String deviceName = "";

    private VersionUtil versionUtil;

    /**
     * Set to true by showNotPairedAlert and back to false by the pair button; while true, onResume
     * leaves for the main screen as soon as a device address is stored.
     */
    private boolean closeSettingWhenPaired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_personal);
        // initComponent declares ParseException only because of the fixed picker default date; if
        // it is thrown, its stack trace is printed and nothing else happens.
        try {
            initComponent();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs when returning from PairActivity: if the pairing prompt was shown and an address is
        // now saved, the screen closes without another tap.
        if (closeSettingWhenPaired == true && !checkIsNotPaired()) {
            closeSettingActivity();
        }
        // The label is rebuilt here because PairActivity may have changed the stored name while
        // this screen was paused; onResume also runs right after onCreate, so on first start it
        // repeats initComponent's work.
        deviceName = infoSharedPref.getString(getString(R.string.info_device_name_personal), "");
        pairedDeviceTextView = findViewById(R.id.pairedDeviceTextView);
        pairedDeviceTextView.setText(!deviceName.equals("") ? deviceName : "尚未配對");
    }

    @Override
    public void onBackPressed() {
        // Back never simply pops this screen: the user must answer the save dialog, and both
        // answers end in closeSettingActivity or the pairing prompt.
        askIfComplete();
    }

    private void initComponent() throws ParseException {
        // Held in a final local so the birth-field and layout listeners below can both use it.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        infoSharedPref = getSharedPreferences(getString(R.string.preference_info_personal), Context.MODE_PRIVATE);
        infoEditor = infoSharedPref.edit();
        versionUtil = new VersionUtil(this);

        ActivityStorage activityStorage = new ActivityStorage(this, "personal");

        Button clearSettingButton = findViewById(R.id.clearSettingButton);
        // Enabled only when hasNotUploadedFile returns false; the state is read once here and is
        // not refreshed while the screen stays open.
        clearSettingButton.setEnabled(!activityStorage.hasNotUploadedFile());
        clearSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askResetSetting();
            }
        });

        nameEditText = findViewById(R.id.nameEditText);
        nameEditText.setText(infoSharedPref.getString(getString(R.string.info_patient_name_personal), ""));

        idEditText = findViewById(R.id.idEditText);
        idEditText.setText(infoSharedPref.getString(getString(R.string.info_patient_id_personal), ""));

        RadioGroup sexRadioGroup = findViewById(R.id.sexRadioGroup);
        String savedSex = infoSharedPref.getString(getString(R.string.info_patient_sex_personal), "");
        // Stored sex is 'M', 'F' or, from saveInfo, 'N'; any other value, including 'N' and the
        // empty default, leaves both buttons unchecked.
        if (savedSex.equals("M")) {
            sexRadioGroup.check(R.id.maleRadioButton);
        } else if (savedSex.equals("F")) {
            sexRadioGroup.check(R.id.femaleRadioButton);
        }

        // The same pattern both parses the picker's default and formats the chosen date, so a pick
        // of 15 June 1975 shows as 1975-06-15.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        Calendar selectedDate = Calendar.getInstance();
        // The picker always opens on this fixed date; the saved birth date shown in birthTextView
        // is not fed back into it.
        selectedDate.setTime(dateFormat.parse("1975-06-15"));

        birthTimePickerView = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Only the label changes here; the date reaches preferences later, when saveInfo
                // copies the label text.
                birthTextView.setText(dateFormat.format(date));
            }
        }).setDate(selectedDate).build();

        birthTextView = findViewById(R.id.birthTextView);
        birthTextView.setText(infoSharedPref.getString(getString(R.string.info_patient_birth_personal), ""));

        birthTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The focused view is read at the tap, when the window has focus.
                View currentFocus = getCurrentFocus();
                // Hides the keyboard before the picker appears so the two do not overlap; skipped
                // when no view holds focus.
                if(imm != null && currentFocus != null)
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);

                birthTimePickerView.show();
            }
        });

        // An empty name means no device was paired or a reset cleared it.
        deviceName = infoSharedPref.getString(getString(R.string.info_device_name_personal), "");
        pairedDeviceTextView = findViewById(R.id.pairedDeviceTextView);
        pairedDeviceTextView.setText(!deviceName.equals("") ? deviceName : "尚未配對");

        Button pairDeviceButton = findViewById(R.id.pairDeviceButton);
        pairDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual pairing clears the flag, so returning from PairActivity keeps this screen
                // open for further edits.
                closeSettingWhenPaired = false;
                showPairActivity();
            }
        });

        findViewById(R.id.settingLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The focused view is read at the tap, when the window has focus.
                View currentFocus = getCurrentFocus();
                if(imm != null && currentFocus != null)
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                // Returning false leaves the touch unconsumed, so the layout and its children
                // still handle it normally; the listener only hides the keyboard.
                return false;
            }
        });

        Button completeButton = findViewById(R.id.completeButton);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves even when no device is paired, so the entered data survives the pairing
                // detour.
                saveInfo();
                // setPersonalVersion is called only when isVersionSet reports false, so a version
                // already set is left as it is.
                if (!versionUtil.isVersionSet()) versionUtil.setPersonalVersion();
                if (checkIsNotPaired()) {
                    showNotPairedAlert();
                } else {
                    closeSettingActivity();
                }
            }
        });
    }

    /**
     * The dialog has only a Yes button, and the flag is set however the dialog is closed, so any
     * later onResume with a stored address closes the screen.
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

    /**
     * Called from both the pair button and the pairing prompt; only the callers decide whether
     * closeSettingWhenPaired is set.
     */
    private void showPairActivity() {
        Intent intent = new Intent(this, PairActivity.class);
        intent.putExtra("version", "personal");
        startActivity(intent);
    }

    /**
     * A fresh ActivityStorage for 'personal' is built on each call; clearList empties its list as
     * part of a reset.
     */
    private void clearUploadStatus() {
        ActivityStorage activityStorage = new ActivityStorage(this, "personal");
        activityStorage.clearList();
    }

    private void askResetSetting() {
        new AlertDialog.Builder(this)
            .setMessage("確認清除所有資料?")
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    resetSetting();
                }
            }).setNegativeButton(R.string.no, null)
            .show();
    }

    /**
     * Order matters: the views are emptied first so saveInfo writes blank name, ID and birth and
     * 'N' for sex, then the device keys are blanked so checkIsNotPaired becomes true.
     */
    private void resetSetting() {
        nameEditText.setText("");
        idEditText.setText("");
        birthTextView.setText("");
        ((RadioGroup) findViewById(R.id.sexRadioGroup)).clearCheck();
        saveInfo();
        infoEditor.putString(getString(R.string.info_device_address_personal), "");
        infoEditor.putString(getString(R.string.info_device_name_personal), "");
        infoEditor.apply();
        clearUploadStatus();
        Toast.makeText(this, "資料已清除", Toast.LENGTH_LONG).show();
        // Set directly because onResume does not run to refresh the label after this in-place
        // reset.
        pairedDeviceTextView.setText("尚未配對");
    }

    /**
     * Yes repeats the Complete button's path; No skips saveInfo but still leaves through
     * closeSettingActivity, discarding unsaved edits.
     */
    private void askIfComplete() {
        new AlertDialog.Builder(this)
            .setMessage("是否儲存本頁面目前資料?")
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveInfo();
                    if (!versionUtil.isVersionSet()) versionUtil.setPersonalVersion();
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
     * Pairing is judged by the stored address only, not the name; a missing key reads as empty and
     * so counts as not paired.
     */
    private boolean checkIsNotPaired() {
        String savedBtAddress = infoSharedPref.getString(getString(R.string.info_device_address_personal), "");
        return savedBtAddress.equals("");
    }

    /**
     * getCheckedRadioButtonId gives -1 when nothing is checked, findViewById then returns null,
     * and sex stays 'N'; any checked button other than the male one is stored as 'F'.
     */
    private void saveInfo() {
        RadioGroup sexRadioGroup = findViewById(R.id.sexRadioGroup);
        int selectedId = sexRadioGroup.getCheckedRadioButtonId();
        RadioButton radioButton = findViewById(selectedId);

        String sex = "N";
        if (radioButton != null) sex = selectedId == R.id.maleRadioButton ? "M" : "F";

        infoEditor.putString(getString(R.string.info_patient_name_personal), nameEditText.getText().toString());
        infoEditor.putString(getString(R.string.info_patient_id_personal), idEditText.getText().toString());
        infoEditor.putString(getString(R.string.info_patient_sex_personal), sex).apply();
        infoEditor.putString(getString(R.string.info_patient_birth_personal), birthTextView.getText().toString());
        infoEditor.apply();
    }

    private void closeSettingActivity() {
        Intent intent = new Intent(this, MainActivityPersonal.class);

        // finishAffinity finishes this activity and those below it in the task with the same
        // affinity, so Back from MainActivityPersonal does not return to settings or earlier
        // screens.
        finishAffinity();
        startActivity(intent);
    }
}
