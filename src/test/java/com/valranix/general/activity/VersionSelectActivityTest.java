package com.valranix.general.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.valranix.general.R;
import com.valranix.general.TestSupport;
import com.valranix.general.util.VersionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionSelectActivityTest {

    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void nothingSaved_buttonsOpenTheLoginScreens() {
        Activity activity = Robolectric.setupActivity(VersionSelectActivity.class);
        activity.findViewById(R.id.personalButton).performClick();
        assertEquals(LoginActivityPersonal.class.getName(), next(activity));
        activity.findViewById(R.id.professionalButton).performClick();
        assertEquals(LoginActivityProfessional.class.getName(), next(activity));
    }

    @Test
    public void permissions_areAskedOnlyWhileMissing() {
        assertEquals(0x0A01, shadowOf(Robolectric.setupActivity(VersionSelectActivity.class)).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        assertNull(shadowOf(Robolectric.setupActivity(VersionSelectActivity.class)).getLastRequestedPermission());
    }

    @Test
    public void aDeniedPermission_closesTheScreenAndLeavesBluetoothAlone() {
        Activity activity = Robolectric.setupActivity(VersionSelectActivity.class);
        TestSupport.denySecondPermission(activity);
        assertTrue(activity.isFinishing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void savedVersion_opensItsMainScreen() {
        new VersionUtil(RuntimeEnvironment.getApplication()).setPersonalVersion();
        assertEquals(MainActivityPersonal.class.getName(), next(Robolectric.setupActivity(VersionSelectActivity.class)));
        new VersionUtil(RuntimeEnvironment.getApplication()).setProVersion();
        assertEquals(MainActivityProfessional.class.getName(), next(Robolectric.setupActivity(VersionSelectActivity.class)));
    }
}
