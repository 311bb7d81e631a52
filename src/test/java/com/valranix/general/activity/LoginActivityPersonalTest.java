/*
 * Runs the personal login screen from start to finish under Robolectric, against the server that
 * is started before each test, and checks which screen each account lands on. The login helper
 * fills both fields and clicks login. It then waits until an activity start has been recorded and
 * returns that activity's class name, so each test only compares names. The second test then
 * builds the info screen to confirm it shows the patient data that the login response left behind.
 */
package com.valranix.general.activity;

import static com.valranix.general.TestSupport.await;
import static com.valranix.general.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.valranix.general.R;
import com.valranix.general.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityPersonalTest {

    @Before
    public void start() throws Exception {
        TestSupport.startServer();
    }

    private String login(String email, String password) {
        // A fresh screen is set up on every call, so leftover field text from an earlier login
        // cannot carry over.
        LoginActivityPersonal activity = Robolectric.setupActivity(LoginActivityPersonal.class);
        ((EditText) activity.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) activity.findViewById(R.id.pwdEditText)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        // The login answer arrives asynchronously. The helper polls until the shadow has recorded
        // a started activity so that next never reads an empty slot.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return next(activity);
    }

    @Test
    public void twdhaAccount_opensTheAgreement() {
        // The member account is expected to go to the agreement screen, while the patient account
        // in the next test goes to settings.
        assertEquals(AgreementActivity.class.getName(), login("member@example.com", "member123"));
    }

    @Test
    public void otherAccount_opensSettings_andInfoShowsTheServersPatient() {
        assertEquals(SettingActivityPersonal.class.getName(), login("patient@example.com", "patient123"));
        // This screen is built only after the login succeeded, so its fields come from what that
        // login stored. The expected department text includes the screen's own label prefix before
        // the value.
        InfoActivityPersonal info = Robolectric.setupActivity(InfoActivityPersonal.class);
        assertEquals("王小明", ((TextView) info.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("1990-01-02", ((TextView) info.findViewById(R.id.birthTextView)).getText().toString());
        assertEquals("臺北", ((TextView) info.findViewById(R.id.addressTextView)).getText().toString());
        assertEquals("是", ((TextView) info.findViewById(R.id.priorityTextView)).getText().toString());
        assertEquals("單位: 範例聯絡單位", ((TextView) info.findViewById(R.id.contactDepartmentTextView)).getText().toString());
    }
}
