/*
 * Plots one recorded file as a horizontally scrollable waveform. onCreate reads the samples from
 * the backup folder and filters them in place. Each surfaceChanged redraws the whole trace into an
 * off-screen bitmap sized to the surface height, and every horizontal drag moves a surface-wide
 * window across that bitmap and copies it to the screen. The scroll offset, the sample list and
 * the bitmap are shared fields; the bitmap exists only after the first surfaceChanged, which is
 * why updateSurface checks it.
 */
package com.valranix.general.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.valranix.general.Const;
import com.valranix.general.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class DiagramActivity extends AppCompatActivity
        implements SurfaceHolder.Callback {

    /**
     * Horizontal pixels per sample; with 1.5 the 2500-sample width becomes a 3750-pixel bitmap.
     */
    private float scale;
    private ArrayList<Float> data;
    /**
     * Bitmap x coordinate shown at the left edge of the surface, changed by drags.
     */
    private int left = 0;
    private float lastX;
    private int surfaceWidth;
    private int surfaceHeight;
    private SurfaceHolder surfaceHolder;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagram);

        Bundle b = getIntent().getExtras();
        // The extra names a file relative to Const.backupPath and also becomes the action bar
        // title.
        String filename = b.getString("filename");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(filename);

        scale = 1.5F;
        SurfaceView diagramSurfaceView = findViewById(R.id.diagramSurfaceView);
        surfaceHolder = diagramSurfaceView.getHolder();
        surfaceHolder.addCallback(this);

        readFile(filename);
        preProcessData();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceHolder = holder;
        surfaceWidth = width;
        surfaceHeight = height;
        drawGraph();
        updateSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Dragging left scrolls toward later samples: lastX 200 and x 150 add 50 to left.
            // Because lastX is updated on every event, including the initial touch, each step
            // measures from the previous position.
            left -= (x - lastX);
            if (left < 0)
                left = 0;

            // Keeps the window inside the bitmap: with scale 1.5 and a 1080-pixel surface, left
            // stops at 3750 - 1080 = 2670.
            if (left > (scale * 2500 - surfaceWidth))
                left = (int) (scale * 2500 - surfaceWidth);

            updateSurface();
        }

        lastX = x;

        return false;
    }

    private void readFile(String filename) {
        String filepath = Const.backupPath + filename;
        File file = new File(filepath);
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            data = new ArrayList<>();
            while ((line = br.readLine()) != null) {
                // The size check comes before the add, so at most 2501 lines are kept.
                if (data.size() > 2500)
                    break;
                data.add(Float.parseFloat(line));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "檔案不存在", Toast.LENGTH_LONG).show();
            finish();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Filters the samples in place: a leaky differentiator, a low-pass stage
    // and a second-order stage fed back with the previous outputs.
    private void preProcessData() {
        if (data == null || data.isEmpty())
            return;

        // previous input sample
        float prevX = data.get(0);
        // first stage state (current and previous output)
        float t1 = 0, p1 = 0;
        // second stage state (current, previous and second previous output)
        float t2 = 0, p2 = 0, pp2 = 0;
        // previous and second previous filtered values
        float p3 = 0, pp3 = 0;
        float value;

        for (int i = 0; i < data.size(); ++i) {
            float x = data.get(i);

            t1 = (t1 * 0.98F) + (x - prevX);
            t2 = (t2 * 0.36002216F) + (t1 * 0.31998894F + p1 * 0.31998894F);

            value = (pp2 + t2) * 0.9789087F - p2 * 0.122932374F + 0.122932374F * p3 - pp3 * 0.9578175F;

            data.set(i, value);

            // Older values are shifted before newer ones overwrite them, so pp2 and pp3 receive
            // the outputs from one step back; reversing these lines would lose that history.
            p1 = t1;
            pp2 = p2;
            pp3 = p3;
            p3 = value;
            p2 = t2;
            prevX = x;
        }
    }

    private void drawGraph() {
        int drawWidth = (int) (scale * 2500);
        int drawHeight = this.surfaceHeight;
        bitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        renderBackground(drawWidth, drawHeight, canvas);
        renderLine(drawHeight, canvas);
    }

    private void renderBackground(int drawWidth, int drawHeight, Canvas canvas) {
        canvas.drawColor(Color.WHITE);
    }

    private void renderLine(int drawHeight, Canvas canvas) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.BLACK);
        p.setStrokeWidth(3);

        for (int i = 1; i < data.size(); ++i) {
            canvas.drawLine(
                    scale * (i - 1),
                    (drawHeight / 2) + (-150 * data.get(i - 1)),
                    scale * i,
                    (drawHeight / 2) + (-150 * data.get(i)),
                    p);
        }
    }

    private void updateSurface() {
        if (surfaceHolder != null && bitmap != null) {
            Canvas canvas = surfaceHolder.lockCanvas();
            // Copies the visible window starting at left, one bitmap pixel per surface pixel.
            Rect src = new Rect(left, 0, left + surfaceWidth, surfaceHeight);
            Rect dst = new Rect(0, 0, surfaceWidth, surfaceHeight);
            canvas.drawBitmap(bitmap, src, dst, null);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }
}
