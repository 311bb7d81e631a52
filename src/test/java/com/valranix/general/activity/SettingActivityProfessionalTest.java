package com.valranix.general.activity;

import static com.valranix.general.TestSupport.confirmDialog;
import static com.valranix.general.TestSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.valranix.general.R;
import com.valranix.general.Record;
import com.valranix.general.util.RecordDataStorage;
import com.valranix.general.util.VersionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityProfessionalTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences info = context.getSharedPreferences(context.getString(R.string.preference_info_professional), Context.MODE_PRIVATE);

    private SettingActivityProfessional start() {
        Intent intent = new Intent(context, SettingActivityProfessional.class).putExtra("mode", "offline");
        return Robolectric.buildActivity(SettingActivityProfessional.class, intent).setup().get();
    }

    @Test
    public void complete_savesAndPassesTheModeOnToMain() {
        SettingActivityProfessional activity = start();
        ((EditText) activity.findViewById(R.id.nameEditText)).setText("仁愛診所");
        ((EditText) activity.findViewById(R.id.addressEditText)).setText("臺北市");
        activity.findViewById(R.id.completeButton).performClick();
        assertEquals("仁愛診所", info.getString(context.getString(R.string.info_patient_name_professional), null));
        assertEquals("臺北市", info.getString(context.getString(R.string.info_patient_address_professional), null));
        assertTrue(new VersionUtil(context).isProVersion());
        assertTrue(dialogText().contains("藍芽裝置尚未配對"));

        info.edit().putString(context.getString(R.string.info_device_address_professional), "AA:BB:CC:00:00:01").apply();
        activity.findViewById(R.id.completeButton).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityProfessional.class.getName(), main.getComponent().getClassName());
        assertEquals("offline", main.getStringExtra("mode"));
    }

    @Test
    public void clear_blanksTheFieldsAndThePairing() {
        info.edit().putString(context.getString(R.string.info_patient_name_professional), "仁愛診所")
                .putString(context.getString(R.string.info_device_name_professional), "Band-T1").apply();
        SettingActivityProfessional activity = start();
        activity.findViewById(R.id.clearSettingButton).performClick();
        confirmDialog();
        assertEquals("", info.getString(context.getString(R.string.info_patient_name_professional), null));
        assertEquals("", info.getString(context.getString(R.string.info_device_name_professional), null));
        assertEquals("尚未配對", ((TextView) activity.findViewById(R.id.pairedDeviceTextView)).getText().toString());
    }

    @Test
    public void clear_isDisabledWhileRecordsWaitForUpload() {
        new RecordDataStorage(context, "professional").add(new Record(new Date(), "r.txt", "", 70));
        assertFalse(start().findViewById(R.id.clearSettingButton).isEnabled());
    }
}
