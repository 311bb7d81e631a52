/*
 * Keeps a list of items as one JSON array string under a single key in a named preferences file,
 * and subclasses supply how an item is turned to and from JSON, its file name and its upload flag.
 * Every change reads the whole list, changes it in memory and writes it all back with saveList.
 * All of this runs inside the one static LOCK, so two instances on different threads never
 * interleave a read and a write. The file name is the key that marks items uploaded.
 */
package com.valranix.general.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A list kept per version as JSON in preferences, with an upload flag and a file name per item.
 * RecordDataStorage and ActivityStorage say how their items are written.
 */
abstract class JsonListStorage<T> {

    private static final String TAG = JsonListStorage.class.getSimpleName();
    private static final String KEY_LIST = "list";
    // One lock for every instance, since the sync and upload threads build their own.
    private static final Object LOCK = new Object();

    /**
     * Opened once in the constructor, so all reads and writes of one instance go to the same
     * preferences file.
     */
    private SharedPreferences sharedPref;

    JsonListStorage(Context context, String name) {
        sharedPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    abstract JSONObject toJson(T item) throws JSONException;

    abstract T fromJson(JSONObject json) throws JSONException;

    abstract boolean isUploaded(T item);

    abstract String getFilename(T item);

    abstract void setUploaded(T item);

    /**
     * When nothing is saved, the default "[]" gives an empty list. If an entry fails to parse, the
     * error is logged and the items read before it are returned.
     */
    public ArrayList<T> getList() {
        ArrayList<T> list = new ArrayList<>();
        synchronized (LOCK) {
            try {
                JSONArray array = new JSONArray(sharedPref.getString(KEY_LIST, "[]"));
                for (int i = 0; i < array.length(); i++) {
                    list.add(fromJson(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.e(TAG, "stored list unreadable", e);
            }
        }
        return list;
    }

    /**
     * Java monitors are reentrant, so the nested lock in getList does not block here, and no other
     * thread can write between the read and the save.
     */
    public void add(T item) {
        synchronized (LOCK) {
            ArrayList<T> list = getList();
            list.add(item);
            saveList(list);
        }
    }

    /**
     * Marks the item with this file name as uploaded.
     */
    public void setUploaded(String filename) {
        // Every item with an equal file name is marked, so duplicates are all marked. The list is
        // saved even when nothing matched.
        synchronized (LOCK) {
            ArrayList<T> list = getList();
            for (T item : list) {
                if (getFilename(item).equals(filename)) setUploaded(item);
            }
            saveList(list);
        }
    }

    public void clearList() {
        synchronized (LOCK) {
            sharedPref.edit().remove(KEY_LIST).commit();
        }
    }

    /**
     * Counts on a snapshot from getList, which takes the lock only while it reads, so the count
     * may be stale by the time it is used.
     */
    public int getNotUploadedCount() {
        int count = 0;
        for (T item : getList()) {
            if (!isUploaded(item)) count++;
        }
        return count;
    }

    public boolean hasNotUploadedFile() {
        return getNotUploadedCount() > 0;
    }

    /**
     * Callers hold LOCK. If any item fails to convert, nothing is written and the saved list stays
     * as it was. commit writes synchronously.
     */
    private void saveList(ArrayList<T> list) {
        JSONArray array = new JSONArray();
        try {
            for (T item : list) {
                array.put(toJson(item));
            }
        } catch (JSONException e) {
            Log.e(TAG, "list not saved", e);
            return;
        }
        sharedPref.edit().putString(KEY_LIST, array.toString()).commit();
    }
}
