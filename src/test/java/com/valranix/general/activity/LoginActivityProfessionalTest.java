/*
 * Tests the professional login screen: a successful realtime login, input errors, server errors
 * and offline mode. Each test gets a running server and a freshly set-up screen. The login helper
 * only fills and clicks, so each caller decides whether to await a started activity, a toast or a
 * dialog. The authUtil helper reads the stored token under the same "professional" scope the
 * screen uses, which lets tests inspect the state behind the UI.
 */
package com.valranix.general.activity;

import static com.valranix.general.TestSupport.await;
import static com.valranix.general.TestSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.valranix.general.R;
import com.valranix.general.TestSupport;
import com.valranix.general.util.AuthUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityProfessionalTest {

    private LoginActivityProfessional activity;

    @Before
    public void start() throws Exception {
        TestSupport.startServer();
        activity = Robolectric.setupActivity(LoginActivityProfessional.class);
    }

    private void login(String email, String password) {
        ((EditText) activity.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) activity.findViewById(R.id.pwdEditText)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    private AuthUtil authUtil() {
        // A new AuthUtil on the application context sees the token the screen wrote because it is
        // built with the same "professional" scope. The third argument is passed as null
        // throughout these tests.
        return new AuthUtil(RuntimeEnvironment.getApplication(), "professional", null);
    }

    @Test
    public void rightPassword_opensSettingsInRealtimeMode() {
        login("clinic@example.com", "clinic123");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivityProfessional.class.getName(), settings.getComponent().getClassName());
        assertEquals("realtime", settings.getStringExtra("mode"));
        // A non-empty token shows that the login stored its credentials. The second screen, set up
        // afterwards, shows that the email was remembered and prefilled.
        assertNotEquals("", authUtil().getAccessToken());

        LoginActivityProfessional again = Robolectric.setupActivity(LoginActivityProfessional.class);
        assertEquals("clinic@example.com", ((EditText) again.findViewById(R.id.emailEditText)).getText().toString());
    }

    @Test
    public void failures_showTheirAlerts() {
        // Empty fields are rejected by a toast before any request is made, so no await is needed.
        // The email is checked before the password.
        login("", "x");
        assertEquals("Please input your email", ShadowToast.getTextOfLatestToast());
        login("clinic@example.com", "");
        assertEquals("Please input your password", ShadowToast.getTextOfLatestToast());

        login("clinic@example.com", "wrong-password");
        // A wrong password still gets a server reply, and the alert dialog that reports it appears
        // asynchronously.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertEquals("帳號或密碼錯誤，請檢查後重試或使用離線模式。", dialogText().trim());

        // Stopping the server and then resetting the dialog shadow makes the next await wait for a
        // new dialog instead of matching the earlier wrong-password one. Even a correct password
        // then gets the connection-error message.
        TestSupport.stopServer();
        ShadowDialog.reset();
        login("clinic@example.com", "clinic123");
        await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertEquals("未連接網路或伺服器錯誤，請檢查網路連線是否可用或使用離線模式。", dialogText().trim());
    }

    @Test
    public void offline_opensSettingsWithoutToken() {
        // An old token is seeded first so that the empty token afterwards proves offline mode
        // clears it. The started intent is read without awaiting, because the offline button
        // starts settings at once.
        authUtil().setAccessToken("old");
        activity.findViewById(R.id.offlineModeButton).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("offline", settings.getStringExtra("mode"));
        assertEquals("", authUtil().getAccessToken());
    }
}
