/*
 * Shows the personal-mode patient and device details saved in a private preferences file, plus a
 * contact unit and phone chosen from the department AuthUtil reports, and the app version. The
 * fields are filled in onResume, so they are read again every time the screen returns to the
 * foreground. Any key that was never saved shows as an empty string.
 */
package com.valranix.general.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valranix.general.BuildConfig;
import com.valranix.general.R;
import com.valranix.general.util.AuthUtil;

public class InfoActivityPersonal extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_personal);
    }

    @Override
    protected void onResume() {
        super.onResume();

        initComponent();
    }

    private void initComponent() {
        SharedPreferences sp = getSharedPreferences(getString(R.string.preference_info_personal), MODE_PRIVATE);
        TextView nameTextView = findViewById(R.id.nameTextView);
        // Each key name comes from a string resource, so the same resources must be used wherever
        // these values are written.
        nameTextView.setText(sp.getString(getString(R.string.info_patient_name_personal), ""));
        TextView idTextView = findViewById(R.id.idTextView);
        idTextView.setText(sp.getString(getString(R.string.info_patient_id_personal), ""));
        TextView birthTextView = findViewById(R.id.birthTextView);
        birthTextView.setText(sp.getString(getString(R.string.info_patient_birth_personal), ""));
        TextView sexTextView = findViewById(R.id.sexTextView);
        sexTextView.setText(sp.getString(getString(R.string.info_patient_sex_personal), ""));
        TextView addressTextView = findViewById(R.id.addressTextView);
        addressTextView.setText(sp.getString(getString(R.string.info_patient_site_personal), ""));
        TextView deviceNameTextView = findViewById(R.id.deviceTextView);
        deviceNameTextView.setText(sp.getString(getString(R.string.info_device_name_personal), ""));
        TextView periodTextView = findViewById(R.id.periodTextView);
        periodTextView.setText(sp.getString(getString(R.string.info_duration_personal), ""));
        String priorityStr = sp.getString(getString(R.string.info_patient_priority_personal), "");
        TextView priorityTextView = findViewById(R.id.priorityTextView);
        // Only the exact string 1 shows yes; 0, any other value or a missing key shows no.
        priorityTextView.setText(priorityStr.equals("1") ? "是" : "否");

        AuthUtil authUtil = new AuthUtil(this, "personal", null);
        // The pair holds the contact unit first and the phone second.
        Pair<String, String> department = getContact(authUtil.getDepartment());

        TextView contactPhoneTextView = findViewById(R.id.contactPhoneTextView);
        contactPhoneTextView.setText(String.format("電話: %s", department.second));
        TextView contactDepartmentTextView = findViewById(R.id.contactDepartmentTextView);
        contactDepartmentTextView.setText(String.format("單位: %s", department.first));
        TextView appVersionTextView = findViewById(R.id.appVersionTextView);
        appVersionTextView.setText(String.format("版本: %s (%s) - %s", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, BuildConfig.BUILD_TIME));
    }

    /**
     * Maps a department code to a (unit name, phone) pair. Only one code is recognised; any other
     * yields two empty strings, which leaves just the labels on screen.
     */
    private Pair<String, String> getContact(String department) {
        switch (department) {
            case "TMUH":
                return new Pair<>("範例聯絡單位", "00-00000000");
            default:
                return new Pair<>("", "");
        }
    }
}
