/*
 * Feeds each camera frame from the back camera to a text recognizer, which joins the text blocks
 * it finds and passes them to readCard on the UI thread. readCard searches the joined text for an
 * ID number and a birth date and ends the screen with both once one frame holds them; frames
 * without both are ignored. The camera runs only while the preview surface exists, and it is
 * released when the activity is destroyed.
 */
package com.valranix.general.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.valranix.general.R;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the ID number and the birth date off an ID card through the camera. When both are found
 * the result is SUCCESS with "ID" and "BIRTH" (Western year/month/day, as 1990/01/02).
 */
public class OcrCaptureActivity extends AppCompatActivity {

    private static final String TAG = OcrCaptureActivity.class.getSimpleName();

    /**
     * One capital letter followed by nine digits, found anywhere in the text, for example
     * "A123456789".
     */
    private static final Pattern ID_PATTERN = Pattern.compile("[A-Z]\\d{9}");
    /**
     * Year of two to four digits, then month and day of one or two digits, separated by a slash, a
     * dot or the year and month characters, with optional whitespace (newlines included) around
     * the separators.
     */
    private static final Pattern BIRTH_PATTERN = Pattern.compile("(\\d{2,4})\\s*[/年.]\\s*(\\d{1,2})\\s*[/月.]\\s*(\\d{1,2})");

    private CameraSource cameraSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_capture);

        TextRecognizer textRecognizer = new TextRecognizer.Builder(this).build();
        textRecognizer.setProcessor(new Detector.Processor<TextBlock>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<TextBlock> detections) {
                SparseArray<TextBlock> items = detections.getDetectedItems();
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < items.size(); i++) {
                    // Each block ends with a newline, so both patterns search the text of the
                    // whole frame rather than a single block.
                    text.append(items.valueAt(i).getValue()).append('\n');
                }
                // Detections arrive on the detector's thread; readCard sets the result and
                // finishes, so it is posted to the UI thread.
                runOnUiThread(() -> readCard(text.toString()));
            }
        });

        // The recognizer works only once Google Play services has its files on the phone.
        if (!textRecognizer.isOperational()) {
            Toast.makeText(this, "文字辨識功能目前無法使用", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Requested at about two frames a second; autofocus follows the "AutoFocus" extra and is
        // on when the extra is missing.
        cameraSource = new CameraSource.Builder(this, textRecognizer)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1280, 1024)
                .setRequestedFps(2.0f)
                .setAutoFocusEnabled(getIntent().getBooleanExtra("AutoFocus", true))
                .build();

        SurfaceView preview = findViewById(R.id.preview);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Starting needs the surface, which is why the camera starts here and not in
                    // onCreate; a missing camera permission raises SecurityException and ends the
                    // screen with no result.
                    cameraSource.start(holder);
                } catch (IOException | SecurityException e) {
                    Log.e(TAG, "camera not started", e);
                    finish();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                cameraSource.stop();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cameraSource stays null when onCreate returned early because the recognizer was not
        // operational, and onDestroy still runs after that finish().
        if (cameraSource != null) cameraSource.release();
    }

    /**
     * Sets the result and closes once the text holds both the ID number and the birth date.
     */
    void readCard(String text) {
        Matcher id = ID_PATTERN.matcher(text);
        Matcher birth = BIRTH_PATTERN.matcher(text);
        // If either pattern finds nothing the frame is dropped and the next frame tries again.
        if (!id.find() || !birth.find()) return;

        Intent data = new Intent();
        data.putExtra("ID", id.group());
        int year = Integer.parseInt(birth.group(1));
        // A year of fewer than four digits has 1911 added: "79年1月2" gives 79 + 1911 = 1990 and
        // zero-padded "1990/01/02"; a four-digit year is kept as it is.
        data.putExtra("BIRTH", String.format("%d/%02d/%02d", birth.group(1).length() < 4 ? year + 1911 : year, Integer.parseInt(birth.group(2)), Integer.parseInt(birth.group(3))));
        // Backing out of the screen sets no result, so only a read that finds both values reports
        // SUCCESS.
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }
}
