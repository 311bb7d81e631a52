/*
 * Fills the professional info preferences with a name, an address and a device name, then checks
 * that the info screen shows each one in its text view.
 */
package com.valranix.general.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.valranix.general.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityProfessionalTest {

    @Test
    public void showsThePreferences() {
        Context context = RuntimeEnvironment.getApplication();
        // The file and key names come from the string resources the screen reads, so the test
        // follows any change to them.
        context.getSharedPreferences(context.getString(R.string.preference_info_professional), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.info_patient_name_professional), "仁愛診所")
                .putString(context.getString(R.string.info_patient_address_professional), "臺北市")
                .putString(context.getString(R.string.info_device_name_professional), "Band-T1").apply();
        InfoActivityProfessional activity = Robolectric.setupActivity(InfoActivityProfessional.class);
        assertEquals("仁愛診所", ((TextView) activity.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("臺北市", ((TextView) activity.findViewById(R.id.addressTextView)).getText().toString());
        assertEquals("Band-T1", ((TextView) activity.findViewById(R.id.deviceTextView)).getText().toString());
    }
}
