/*
 * Builds one list row per Record, showing its start time, an upload-state label with a matching
 * background color, its note, a 1-based number and its mean heart rate. The steps follow the other
 * upload-status adapters, but this one uses the personal row layout and fills the two extra
 * fields. The adapter keeps the caller's list itself, not a copy.
 */
package com.valranix.general.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valranix.general.R;
import com.valranix.general.Record;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class UploadStatusAdapterPersonal extends BaseAdapter {

    private LayoutInflater mLayInf;
    private ArrayList<Record> mItemList;

    public UploadStatusAdapterPersonal(Context context, ArrayList<Record> itemList) {
        mLayInf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemList = itemList;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int i) {
        return mItemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it is not stable if records are reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Record item = (Record) getItem(position);

        // A new formatter is made on every call, using the device's default locale and time zone.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // A new row is inflated every time; convertView is not reused.
        convertView = mLayInf.inflate(R.layout.upload_status_list_item_personal, parent, false);
        TextView timeTextView = convertView.findViewById(R.id.timeTextView);
        TextView isUploadedTextView = convertView.findViewById(R.id.isUploadedTextView);
        TextView descriptionTextView = convertView.findViewById(R.id.descriptionTextView);
        TextView numberTextView = convertView.findViewById(R.id.numberTextView);
        TextView bpmTextView = convertView.findViewById(R.id.bpmTextView);

        String dateString = format.format(item.startTime);
        timeTextView.setText(dateString);
        isUploadedTextView.setText(item.isUploaded ? "已上傳" : "尚未上傳");
        // The label text and background color both come from isUploaded, so they always agree.
        isUploadedTextView.setBackgroundColor(Color.parseColor(item.isUploaded ? "#2e7d32" : "#c62828"));
        // An empty note is replaced by a fixed placeholder label. A null note would throw here
        // because equals is called on it.
        descriptionTextView.setText(item.note.equals("") ? "無症狀" : item.note);
        // Position 0 is shown as "No. 1".
        numberTextView.setText(String.format("No. %d", position + 1));
        // A mean rate is shown only if it lies within 30 to 250 inclusive. For example, 72 gives
        // "72 BPM", while 0 or 251 gives "- BPM".
        bpmTextView.setText(item.meanHR >= 30 && item.meanHR <= 250 ? item.meanHR + " BPM" : "- BPM");

        return convertView;
    }
}
