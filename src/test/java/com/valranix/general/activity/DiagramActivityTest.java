/*
 * Tests the diagram screen with a trace file under Const.backupPath. The screen is given the file
 * name in an intent. The surface is faked with a holder that draws into a 300×200 bitmap, and the
 * test checks that black pixels appear. Touch events then move the private left field, read by
 * reflection. A missing file must make the screen toast and finish.
 */
package com.valranix.general.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.valranix.general.Const;
import com.valranix.general.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiagramActivityTest {

    private static DiagramActivity start(String filename) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiagramActivity.class).putExtra("filename", filename);
        // setup runs the full start of the activity, so the file is read before the test
        // continues.
        return Robolectric.buildActivity(DiagramActivity.class, intent).setup().get();
    }

    private static Object field(DiagramActivity activity, String name) throws Exception {
        Field field = DiagramActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        // left is private, so it is read by reflection, and the test depends on that exact field
        // name.
        return field.get(activity);
    }

    private static void drag(DiagramActivity activity, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Only x changes, y stays at 50, and a metaState of 0 means no modifier keys.
        activity.onTouchEvent(MotionEvent.obtain(now, now, action, x, 50, 0));
    }

    @Test
    public void drawsTheTraceAndScrollsOnADrag() throws Exception {
        StringBuilder samples = new StringBuilder();
        // 2500 samples, 0 everywhere except a 1.5 at every 250th index, which is 10 spikes.
        for (int i = 0; i < 2500; i++) samples.append(i % 250 == 0 ? "1.5\n" : "0\n");
        TestSupport.write(new File(Const.backupPath + "trace.txt"), samples.toString());
        DiagramActivity activity = start("trace.txt");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // surfaceChanged draws through lockCanvas, so returning a canvas over the bitmap makes the
        // drawn trace readable pixel by pixel.
        activity.surfaceChanged(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(bitmap);
            }
        }, 0, 300, 200);

        boolean traced = false;
        // Stops at the first pure black pixel found, scanning column by column.
        for (int x = 0; x < bitmap.getWidth() && !traced; x++) {
            for (int y = 0; y < bitmap.getHeight() && !traced; y++) traced = bitmap.getPixel(x, y) == Color.BLACK;
        }
        assertTrue(traced);

        drag(activity, MotionEvent.ACTION_DOWN, 250);
        // A press at 250 and a move to 50 is a 200-pixel drag to the left, which the test expects
        // to leave left at 200.
        drag(activity, MotionEvent.ACTION_MOVE, 50);
        assertEquals(200, field(activity, "left"));
        // Moving right past the press point must stop at 0, so left never goes negative.
        drag(activity, MotionEvent.ACTION_MOVE, 290);
        assertEquals(0, field(activity, "left"));
    }

    @Test
    public void missingFile_toastsAndCloses() {
        // missing.txt is never written, so the file is not there when the screen starts.
        DiagramActivity activity = start("missing.txt");
        assertEquals("檔案不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
