/*
 * Checks that the pairing screen saves the tapped device into the preferences of whichever
 * settings screen launched it, for both the personal and the professional version. The helper
 * clicks the settings screen's pair button, builds PairActivity from the intent that click
 * started, taps the only listed device and resumes settings so it re-reads the saved name.
 */
package com.valranix.general.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.valranix.general.R;
import com.valranix.general.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PairActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Pairs from the settings screen; returns the device name it then shows. */
    private String pairFrom(ActivityController<?> settings) {
        settings.get().findViewById(R.id.pairDeviceButton).performClick();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        // Building from the captured intent matters: it is the only thing that differs between the
        // two calls, yet each call's address is expected under its own screen's preference keys.
        PairActivity pair = Robolectric.buildActivity(PairActivity.class, intent).setup().get();
        ListView list = pair.findViewById(R.id.pairListView);
        // The wristband set up with empty data still makes exactly one device appear in the list.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(pair.isFinishing());
        // Pausing and resuming makes the settings screen read the saved device again before its
        // label is read.
        settings.pause().resume();
        return ((TextView) settings.get().findViewById(R.id.pairedDeviceTextView)).getText().toString();
    }

    @Test
    public void tap_savesTheDeviceForTheSettingsVersion() throws Exception {
        // Empty data is enough here because only the device's listing matters, not any records.
        TestSupport.wristband("");
        assertEquals("Band-T1", pairFrom(Robolectric.buildActivity(SettingActivityPersonal.class).setup()));
        assertEquals("AA:BB:CC:00:00:01", context.getSharedPreferences(context.getString(R.string.preference_info_personal), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.info_device_address_personal), ""));
        assertEquals("Band-T1", pairFrom(Robolectric.buildActivity(SettingActivityProfessional.class).setup()));
        assertEquals("AA:BB:CC:00:00:01", context.getSharedPreferences(context.getString(R.string.preference_info_professional), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.info_device_address_professional), ""));
    }
}
