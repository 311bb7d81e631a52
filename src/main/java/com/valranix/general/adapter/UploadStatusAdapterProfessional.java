/*
 * Builds one list row per Record with the professional row layout, showing only its start time, an
 * upload-state label with a matching background color, and a 1-based number. It follows the same
 * steps as the personal adapter but leaves out the note and heart-rate fields. The caller's list
 * is stored directly, so rows follow later changes to it.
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

public class UploadStatusAdapterProfessional extends BaseAdapter {

    private LayoutInflater mLayInf;
    private ArrayList<Record> mItemList;

    public UploadStatusAdapterProfessional(Context context, ArrayList<Record> itemList) {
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
        // The id equals the position, so it moves with reordering rather than staying with a
        // record.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Record item = (Record) getItem(position);

        // A formatter is created for each row, so there is no formatter state shared between
        // calls.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // Each call inflates a new row and never reuses convertView.
        convertView = mLayInf.inflate(R.layout.upload_status_list_item_professional, parent, false);
        TextView timeTextView = convertView.findViewById(R.id.timeTextView);
        TextView isUploadedTextView = convertView.findViewById(R.id.isUploadedTextView);
        TextView numberTextView = convertView.findViewById(R.id.numberTextView);

        String dateString = format.format(item.startTime);
        timeTextView.setText(dateString);
        isUploadedTextView.setText(item.isUploaded ? "已上傳" : "尚未上傳");
        // The text and the background color are chosen from the same isUploaded flag.
        isUploadedTextView.setBackgroundColor(Color.parseColor(item.isUploaded ? "#2e7d32" : "#c62828"));
        // The displayed number is the 0-based position plus one.
        numberTextView.setText(String.format("No. %d", position + 1));

        return convertView;
    }
}
