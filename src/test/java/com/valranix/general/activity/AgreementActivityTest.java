package com.valranix.general.activity;

import static com.valranix.general.TestSupport.await;
import static com.valranix.general.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.valranix.general.R;
import com.valranix.general.TestSupport;
import com.valranix.general.util.AuthUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {

    private AuthUtil authUtil;

    @Before
    public void start() throws Exception {
        TestSupport.startServer();
        // Runs before every test, so each starts with a fresh personal token, and the server is
        // started only once.
        authUtil = TestSupport.login("personal", "member@example.com", "member123");
    }

    @Test
    public void accept_recordsOnTheServerThenLocally() {
        AgreementActivity activity = Robolectric.setupActivity(AgreementActivity.class);
        activity.findViewById(R.id.acceptButton).performClick();
        // The accept goes through the server on another thread, so the test waits until a screen
        // has started.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SettingActivityPersonal.class.getName(), next(activity));
        assertTrue(authUtil.getAcceptAgreement());

        Context context = RuntimeEnvironment.getApplication();
        // Clears the saved login, so the next login has to read the flag back from the server.
        // This shows the server stored it, not just the phone.
        context.getSharedPreferences(context.getString(R.string.preference_oauth_personal), Context.MODE_PRIVATE).edit().clear().commit();
        assertTrue(TestSupport.login("personal", "member@example.com", "member123").getAcceptAgreement());
    }

    @Test
    public void serverDown_leavesTheFlagUnset() {
        // Starts from an unset flag, because the other test may have accepted already.
        authUtil.setAcceptAgreement(false);
        TestSupport.stopServer();
        AgreementActivity activity = Robolectric.setupActivity(AgreementActivity.class);
        activity.findViewById(R.id.acceptButton).performClick();
        await(() -> "設定同意使用條款失敗".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(authUtil.getAcceptAgreement());
        // next returns null here, so no screen was started after the failure.
        assertEquals(null, next(activity));
    }
}
