/*
 * Starts a BLE scan and shows each device found in a list backed by deviceMap, which the adapter
 * reads. Scan results are posted to the UI thread before the map and the list change. A tap writes
 * the device's name and MAC address into the personal or professional info preferences, chosen by
 * the "version" extra, and closes the screen so the caller can read them.
 */
package com.valranix.general.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanotra.ble.QuanotraBleDevice;
import com.quanotra.ble.QuanotraBleManager;
import com.quanotra.goldeneyetool.ErrorManager;
import com.valranix.general.R;
import com.valranix.general.adapter.PairListAdapter;

import java.util.HashMap;

/**
 * Lists the wristbands found nearby. A tap saves that device's name and address for the version
 * given in the "version" extra and closes the screen.
 */
public class PairActivity extends AppCompatActivity {

    /**
     * Keyed by MAC address, so a device reported many times during the scan shows as one row.
     */
    private HashMap<String, QuanotraBleDevice> deviceMap = new HashMap<>();
    private PairListAdapter pairListAdapter;
    private String version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair);
        version = getIntent().getStringExtra("version");

        pairListAdapter = new PairListAdapter(this, deviceMap);
        ListView pairListView = findViewById(R.id.pairListView);
        pairListView.setAdapter(pairListAdapter);
        pairListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                saveDevice(pairListAdapter.getItem(position));
            }
        });

        try {
            // Devices are keyed by address, so one found again replaces its entry.
            new QuanotraBleManager().startScan(device -> runOnUiThread(() -> {
                deviceMap.put(device.mStrMacAddr, device);
                pairListAdapter.notifyDataSetChanged();
            }));
        } catch (Error e) {
            new ErrorManager(this, e);
        }
    }

    private void saveDevice(QuanotraBleDevice device) {
        boolean personal = version.equals("personal");
        // Any version other than "personal" uses the professional preference file and keys.
        SharedPreferences infoSharedPref = getSharedPreferences(getString(personal ? R.string.preference_info_personal : R.string.preference_info_professional), MODE_PRIVATE);
        infoSharedPref.edit()
                .putString(getString(personal ? R.string.info_device_name_personal : R.string.info_device_name_professional), device.mStrName)
                .putString(getString(personal ? R.string.info_device_address_personal : R.string.info_device_address_professional), device.mStrMacAddr)
                .apply();
        finish();
    }
}
