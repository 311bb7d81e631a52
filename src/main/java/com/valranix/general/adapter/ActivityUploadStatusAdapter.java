/*
 * Builds one list row per Activity entry, showing its sync time, an upload-state label with a
 * matching background color, and a 1-based sequence number. The adapter keeps the caller's list
 * itself rather than a copy, so rows show whatever that list holds when the list view redraws.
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

import com.valranix.general.Activity;
import com.valranix.general.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ActivityUploadStatusAdapter extends BaseAdapter {

    private LayoutInflater mLayInf;
    private ArrayList<Activity> mItemList;

    public ActivityUploadStatusAdapter(Context context, ArrayList<Activity> itemList) {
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
        // The id is simply the position, so an id does not follow its entry if the list is
        // reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Activity item = (Activity) getItem(position);

        // A new formatter is made on every call; the pattern gives year/month/day then 24-hour
        // hour:minute in the device's default locale and time zone.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // A fresh row is inflated every time and convertView is never reused.
        convertView = mLayInf.inflate(R.layout.activity_upload_status_list_item, parent, false);
        TextView timeTextView = convertView.findViewById(R.id.timeTextView);
        TextView isUploadedTextView = convertView.findViewById(R.id.isUploadedTextView);
        TextView numberTextView = convertView.findViewById(R.id.numberTextView);

        String dateString = format.format(item.syncTime);
        timeTextView.setText(dateString);
        isUploadedTextView.setText(item.isUploaded ? "已上傳" : "尚未上傳");
        // The label text and the background color are both chosen from isUploaded, so the two
        // always agree.
        isUploadedTextView.setBackgroundColor(Color.parseColor(item.isUploaded ? "#2e7d32" : "#c62828"));
        // Position is 0-based, so position 0 is shown as "No. 1".
        numberTextView.setText(String.format("No. %d", position + 1));

        return convertView;
    }
}
