/*
 * Maps an Activity to a JSON object and back for JsonListStorage, which receives a store name made
 * from "preference_activity_" and the version. The upload hooks let the base class read an entry's
 * file name, tell whether it is uploaded and mark it uploaded.
 */
package com.valranix.general.util;

import android.content.Context;

import com.valranix.general.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The activity files synced from the wristband for one version, with their upload state.
 */
public class ActivityStorage extends JsonListStorage<Activity> {

    public ActivityStorage(Context context, String version) {
        super(context, "preference_activity_" + version);
    }

    @Override
    JSONObject toJson(Activity activity) throws JSONException {
        return new JSONObject()
                .put("idNumber", activity.idNumber)
                .put("name", activity.name)
                .put("sex", activity.sex)
                .put("birthday", activity.birthday)
                .put("deviceName", activity.deviceName)
                .put("filename", activity.filename)
                .put("syncTime", activity.syncTime.getTime())
                .put("isUploaded", activity.isUploaded);
    }

    @Override
    Activity fromJson(JSONObject json) throws JSONException {
        // getString and getLong throw JSONException when a key is missing, so every key that
        // toJson writes must be present in the stored object.
        Activity activity = new Activity(json.getString("idNumber"), json.getString("name"), json.getString("sex"),
                json.getString("birthday"), json.getString("deviceName"), json.getString("filename"),
                new Date(json.getLong("syncTime")));
        // Set after construction because the Activity constructor takes no upload flag.
        activity.isUploaded = json.getBoolean("isUploaded");
        return activity;
    }

    @Override
    boolean isUploaded(Activity activity) {
        return activity.isUploaded;
    }

    @Override
    String getFilename(Activity activity) {
        return activity.filename;
    }

    @Override
    void setUploaded(Activity activity) {
        activity.isUploaded = true;
    }
}
