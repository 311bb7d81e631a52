/*
 * Checks the card-capture screen. Under Robolectric the text recognizer reports that it is not
 * operational, so a normally set-up screen shows a toast and finishes with RESULT_CANCELED. The
 * second test skips setup and feeds recognized text straight into readCard. A result is set only
 * once both the ID number and the birth date are found.
 */
package com.valranix.general.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OcrCaptureActivityTest {

    @Test
    public void recognizerNotOperational_saysSoAndFinishesWithoutResult() {
        OcrCaptureActivity activity = Robolectric.setupActivity(OcrCaptureActivity.class);
        assertEquals("文字辨識功能目前無法使用", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void cardText_givesTheIdAndTheBirthDate() {
        // Only construction runs here, not the full setup, so the screen is not finished by the
        // recognizer check and readCard can be called directly.
        OcrCaptureActivity activity = Robolectric.buildActivity(OcrCaptureActivity.class).get();
        // This text has no ID number, so no result intent is set yet.
        activity.readCard("中華民國國民身分證\n姓名 王小明\n出生 民國79年1月2日\n");
        assertNull(shadowOf(activity).getResultIntent());

        // With the ID number present a SUCCESS result is set. The card's year 79 plus 1911 gives
        // 1990, and the birth date is returned with slashes.
        activity.readCard("姓名 王小明\n出生年月日 79/01/02\n統一編號 A123456789\n");
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(activity).getResultCode());
        assertEquals("A123456789", result.getStringExtra("ID"));
        assertEquals("1990/01/02", result.getStringExtra("BIRTH"));
    }
}
