/*
 * Tests the personal settings screen. Completing it stores the patient fields and the personal
 * version, and opens the main screen only once a device address is saved. Clearing blanks the
 * fields and the pairing, and clearing is disabled while activity files wait for upload. The tests
 * share the personal info preferences with the screen and read values back through saved.
 */
package com.valranix.general.activity;

import static com.valranix.general.TestSupport.confirmDialog;
import static com.valranix.general.TestSupport.dialogText;
import static com.valranix.general.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.valranix.general.Activity;
import com.valranix.general.R;
import com.valranix.general.util.ActivityStorage;
import com.valranix.general.util.VersionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityPersonalTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the same preference file the screen writes, so changes made through it are visible
     * to the screen and the reverse.
     */
    private final SharedPreferences info = context.getSharedPreferences(context.getString(R.string.preference_info_personal), Context.MODE_PRIVATE);

    private String saved(int key) {
        // A missing key returns null, which keeps a never-saved value apart from one that was
        // cleared to the empty string.
        return info.getString(context.getString(key), null);
    }

    @Test
    public void complete_savesTheFieldsAndOpensMainOncePaired() {
        SettingActivityPersonal activity = Robolectric.setupActivity(SettingActivityPersonal.class);
        ((EditText) activity.findViewById(R.id.nameEditText)).setText("王小明");
        ((EditText) activity.findViewById(R.id.idEditText)).setText("A123456789");
        // Choosing female is expected to store "F". Clearing later stores "N".
        activity.findViewById(R.id.femaleRadioButton).performClick();
        activity.findViewById(R.id.birthTextView).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opens on a fixed default before any birth date is set. Its months count from
        // zero, so 5 is the sixth month.
        assertEquals(1975, picker.getDatePicker().getYear());
        assertEquals(5, picker.getDatePicker().getMonth());
        assertEquals(15, picker.getDatePicker().getDayOfMonth());
        // Month index 0 is January, which is why the label shows month 01 once the positive button
        // is pressed.
        picker.updateDate(1990, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the date callback runs before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990-01-02", ((TextView) activity.findViewById(R.id.birthTextView)).getText().toString());

        activity.findViewById(R.id.completeButton).performClick();
        assertEquals("王小明", saved(R.string.info_patient_name_personal));
        assertEquals("A123456789", saved(R.string.info_patient_id_personal));
        assertEquals("F", saved(R.string.info_patient_sex_personal));
        assertEquals("1990-01-02", saved(R.string.info_patient_birth_personal));
        assertTrue(new VersionUtil(context).isPersonalVersion());
        // Without a saved device address, completing shows the unpaired dialog and starts nothing.
        // After the address is written, the same click opens the main screen.
        assertTrue(dialogText().contains("藍芽裝置尚未配對"));
        assertEquals(null, next(activity));

        // apply is enough here because the screen reads through the same SharedPreferences as this
        // test.
        info.edit().putString(context.getString(R.string.info_device_address_personal), "AA:BB:CC:00:00:01").apply();
        activity.findViewById(R.id.completeButton).performClick();
        assertEquals(MainActivityPersonal.class.getName(), next(activity));
    }

    @Test
    public void clear_blanksTheFieldsAndThePairing() {
        info.edit().putString(context.getString(R.string.info_patient_name_personal), "王小明")
                .putString(context.getString(R.string.info_patient_sex_personal), "M")
                .putString(context.getString(R.string.info_device_name_personal), "Band-T1")
                .putString(context.getString(R.string.info_device_address_personal), "AA:BB:CC:00:00:01").apply();
        SettingActivityPersonal activity = Robolectric.setupActivity(SettingActivityPersonal.class);
        assertEquals("Band-T1", ((TextView) activity.findViewById(R.id.pairedDeviceTextView)).getText().toString());

        // Clearing needs the confirm dialog. Afterwards the name is blank, the sex resets to "N",
        // the address is emptied and the label shows the unpaired text.
        activity.findViewById(R.id.clearSettingButton).performClick();
        confirmDialog();
        assertEquals("", ((TextView) activity.findViewById(R.id.nameEditText)).getText().toString());
        assertEquals("", saved(R.string.info_patient_name_personal));
        assertEquals("N", saved(R.string.info_patient_sex_personal));
        assertEquals("", saved(R.string.info_device_address_personal));
        assertEquals("尚未配對", ((TextView) activity.findViewById(R.id.pairedDeviceTextView)).getText().toString());
    }

    @Test
    public void clear_isDisabledWhileActivityFilesWaitForUpload() {
        // A single activity record waiting for upload is enough to disable the clear button when
        // the screen opens.
        new ActivityStorage(context, "personal").add(new Activity("A1", "n", "M", "b", "d", "f.txt", new Date()));
        SettingActivityPersonal activity = Robolectric.setupActivity(SettingActivityPersonal.class);
        assertFalse(activity.findViewById(R.id.clearSettingButton).isEnabled());
    }
}
