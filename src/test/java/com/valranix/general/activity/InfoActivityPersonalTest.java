/*
 * Fills the personal info preferences, using key names from string resources, then starts the info
 * screen and checks that each text view shows the saved values.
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
public class InfoActivityPersonalTest {

    @Test
    public void showsThePreferences() {
        Context context = RuntimeEnvironment.getApplication();
        // apply is enough here, because the screen reads the same in-memory preferences right
        // after.
        context.getSharedPreferences(context.getString(R.string.preference_info_personal), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.info_patient_name_personal), "王小明")
                .putString(context.getString(R.string.info_patient_id_personal), "A123456789")
                .putString(context.getString(R.string.info_duration_personal), "7")
                .putString(context.getString(R.string.info_patient_priority_personal), "1").apply();
        InfoActivityPersonal activity = Robolectric.setupActivity(InfoActivityPersonal.class);
        assertEquals("王小明", ((TextView) activity.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("A123456789", ((TextView) activity.findViewById(R.id.idTextView)).getText().toString());
        assertEquals("7", ((TextView) activity.findViewById(R.id.periodTextView)).getText().toString());
        // The saved priority "1" is shown as a word, not as the digit.
        assertEquals("是", ((TextView) activity.findViewById(R.id.priorityTextView)).getText().toString());
        // No department is saved, so only the label and an empty value are shown.
        assertEquals("單位: ", ((TextView) activity.findViewById(R.id.contactDepartmentTextView)).getText().toString());
    }
}
