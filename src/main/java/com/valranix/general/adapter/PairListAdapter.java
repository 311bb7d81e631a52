/*
 * Lists QuanotraBleDevice entries from a string-keyed map as pairing rows that show each device's
 * name. A HashMap has no positions, so getItem finds a position by walking the map's values in
 * iteration order. That order is not insertion order and can change when entries are added or
 * removed, so a given position can point to a different device after the map changes.
 */
package com.valranix.general.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valranix.general.R;
import com.quanotra.ble.QuanotraBleDevice;

import java.util.HashMap;
import java.util.Iterator;

public class PairListAdapter extends BaseAdapter {

    private LayoutInflater mLayInf;
    /**
     * The caller's map itself is stored, so size and contents follow later changes the caller
     * makes to it.
     */
    private HashMap<String, QuanotraBleDevice> mItemList;

    public PairListAdapter(Context context, HashMap<String, QuanotraBleDevice> itemList) {
        mLayInf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemList = itemList;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public QuanotraBleDevice getItem(int i) {
        // This is a linear walk. For i = 2 it returns the third value the iterator yields, and the
        // cost grows with i on every row that getView builds.
        Iterator<QuanotraBleDevice> iterator = mItemList.values().iterator();

        int count = 0;
        QuanotraBleDevice device = null;
        while (iterator.hasNext()) {
            device = iterator.next();
            // count is compared before it is incremented, so i = 0 matches the first value.
            if (count++ == i)
                return device;
        }

        // This is reached only when i is negative or at least the map size.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuanotraBleDevice item = getItem(position);

        convertView = mLayInf.inflate(R.layout.pair_list_item, parent, false);
        TextView nameTextView = convertView.findViewById(R.id.nameTextView);

        // The name is prefixed with a fixed symbol character and two spaces. A null item from an
        // out-of-range position would throw here.
        nameTextView.setText((char) 9711 + "  " + item.mStrName);

        return convertView;
    }
}
