/*
 * Supplies the rows of a duration picker from a list of strings, one text view per row. getItem
 * checks bounds, so a position outside the list yields null rather than an exception.
 */
package com.valranix.general.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valranix.general.R;

import java.util.ArrayList;

public class DurationSpinnerAdapter extends BaseAdapter {

    private LayoutInflater mLayInf;
    private ArrayList<String> mList;

    public DurationSpinnerAdapter(Context context, ArrayList<String> list) {
        mLayInf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public String getItem(int i) {
        // Negative indexes and indexes at or past the size both return null, e.g. -1 or 3 on a
        // three-item list.
        return (i < 0 || i >= mList.size()) ? null : mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = getItem(position);

        // Every call inflates a new row and ignores convertView.
        convertView = mLayInf.inflate(R.layout.duration_spinner_item, parent, false);
        TextView textView = convertView.findViewById(R.id.textView);

        // For an out-of-range position, item is null and the row's text is set to null.
        textView.setText(item);

        return convertView;
    }
}
