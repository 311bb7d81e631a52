package com.valranix.general.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quanotra.ble.QuanotraBleDevice;
import com.valranix.general.Activity;
import com.valranix.general.R;
import com.valranix.general.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String text(BaseAdapter adapter, int position, int id) {
        View row = adapter.getView(position, null, new FrameLayout(context));
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void recordRows_showNoteRateAndUploadState() {
        Record uploaded = new Record(new Date(), "a.txt", "", 72);
        uploaded.isUploaded = true;
        ArrayList<Record> records = new ArrayList<>(Arrays.asList(uploaded, new Record(new Date(), "b.txt", "胸悶", 251)));
        UploadStatusAdapterPersonal personal = new UploadStatusAdapterPersonal(context, records);
        assertEquals("無症狀", text(personal, 0, R.id.descriptionTextView));
        assertEquals("72 BPM", text(personal, 0, R.id.bpmTextView));
        assertEquals("已上傳", text(personal, 0, R.id.isUploadedTextView));
        assertEquals("胸悶", text(personal, 1, R.id.descriptionTextView));
        assertEquals("- BPM", text(personal, 1, R.id.bpmTextView));
        assertEquals("No. 2", text(personal, 1, R.id.numberTextView));
        assertEquals("尚未上傳", text(new UploadStatusAdapterProfessional(context, records), 1, R.id.isUploadedTextView));
    }

    @Test
    public void otherRows_renderFromTheirLayouts() {
        ArrayList<Activity> activities = new ArrayList<>();
        activities.add(new Activity("A1", "王小明", "M", "1990-01-02", "Band-T1", "f.txt", new Date()));
        assertEquals("尚未上傳", text(new ActivityUploadStatusAdapter(context, activities), 0, R.id.isUploadedTextView));
        assertEquals("14 天", text(new DurationSpinnerAdapter(context, new ArrayList<>(Arrays.asList("7 天", "14 天"))), 1, R.id.textView));
        HashMap<String, QuanotraBleDevice> devices = new HashMap<>();
        devices.put("AA", new QuanotraBleDevice("Band-T1", "AA", "wristband"));
        assertEquals((char) 9711 + "  Band-T1", text(new PairListAdapter(context, devices), 0, R.id.nameTextView));
    }
}
