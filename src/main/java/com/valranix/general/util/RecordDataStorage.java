/*
 * Stores ECG records in a JSON list, one preferences file per version, and marks them uploaded by
 * their result file name.
 */
package com.valranix.general.util;

import android.content.Context;

import com.valranix.general.Record;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The ECG records synced from the wristband for one version, with their upload state.
 */
public class RecordDataStorage extends JsonListStorage<Record> {

    public RecordDataStorage(Context context, String version) {
        // The version picks the file, so "personal" and "professional" records never mix. For
        // example, "personal" gives preference_record_personal.
        super(context, "preference_record_" + version);
    }

    @Override
    JSONObject toJson(Record record) throws JSONException {
        // The start time is saved as epoch milliseconds and becomes a Date again in fromJson.
        return new JSONObject()
                .put("startTime", record.startTime.getTime())
                .put("resultFilename", record.resultFilename)
                .put("note", record.note)
                .put("meanHR", record.meanHR)
                .put("isUploaded", record.isUploaded);
    }

    @Override
    Record fromJson(JSONObject json) throws JSONException {
        // Every key is required here, so a missing key throws JSONException, which getList
        // catches.
        Record record = new Record(new Date(json.getLong("startTime")), json.getString("resultFilename"),
                json.getString("note"), json.getInt("meanHR"));
        record.isUploaded = json.getBoolean("isUploaded");
        return record;
    }

    @Override
    boolean isUploaded(Record record) {
        return record.isUploaded;
    }

    @Override
    String getFilename(Record record) {
        // This name is the one UploadUtil.uploadFiles passes to setUploaded(String).
        return record.resultFilename;
    }

    @Override
    void setUploaded(Record record) {
        record.isUploaded = true;
    }
}
