/*
 * Shows the professional-mode patient name, address and device name read from their own private
 * preferences file, together with the app version name, code and build time. The values are loaded
 * in onResume rather than onCreate, so changes saved by another screen appear when the user comes
 * back, and missing keys display as empty text.
 */
package com.valranix.general.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valranix.general.BuildConfig;
import com.valranix.general.R;

public class InfoActivityProfessional extends AppCompatActivity {

    private static final String TAG = InfoActivityProfessional.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_professional);
    }

    @Override
    protected void onResume() {
        super.onResume();

        initComponent();
    }

    private void initComponent() {
        SharedPreferences sp = getSharedPreferences(getString(R.string.preference_info_professional), MODE_PRIVATE);
        TextView nameTextView = findViewById(R.id.nameTextView);
        nameTextView.setText(sp.getString(getString(R.string.info_patient_name_professional), ""));
        TextView addressTextView = findViewById(R.id.addressTextView);
        addressTextView.setText(sp.getString(getString(R.string.info_patient_address_professional), ""));
        TextView deviceNameTextView = findViewById(R.id.deviceTextView);
        deviceNameTextView.setText(sp.getString(getString(R.string.info_device_name_professional), ""));

        TextView appVersionTextView = findViewById(R.id.appVersionTextView);
        // Version name, version code and build time all come from the generated BuildConfig class.
        appVersionTextView.setText(String.format("版本: %s (%s) - %s", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, BuildConfig.BUILD_TIME));
    }
}
