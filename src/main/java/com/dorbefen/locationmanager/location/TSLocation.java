/*
 * Wraps an Android Location with a detected activity and a provider name, and renders them as the
 * JSON object that LocationDAO stores and sync uploads. Each instance draws a random UUID once.
 * Repeated toJson calls on one instance therefore share a uuid, while two wrappers of the same
 * Location get different ones.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.xms.g.location.DetectedActivity;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded location, as it is stored and synced.
 */
public class TSLocation {
    private final String uuid = UUID.randomUUID().toString();
    private final Location location;
    private final DetectedActivity activity;
    private final String provider;

    public TSLocation(Context context, Location location, DetectedActivity activity, String provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
    }

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        // With no provider given, the provider name comes from the Location itself.
        this(context, location, activity, location.getProvider());
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("timestamp", location.getTime());
            json.put("coords", new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy()));
            json.put("activity", new JSONObject()
                    .put("type", activity.getType())
                    .put("confidence", activity.getConfidence()));
            json.put("provider", provider);
            Bundle extras = location.getExtras();
            JSONObject extrasJson = new JSONObject();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    // JSONObject.wrap converts each Bundle value, turning collections, arrays and
                    // maps into their JSON forms.
                    extrasJson.put(key, JSONObject.wrap(extras.get(key)));
                }
            }
            json.put("extras", extrasJson);
        } catch (JSONException e) {
            // A failed put is logged, and the partly filled object below is still returned, so
            // callers never see the exception.
            TSLog.logger.error(TSLog.error("TSLocation: " + e.getMessage()));
        }
        return json;
    }

    @Override
    public String toString() {
        // Builds fresh JSON on every call.
        return toJson().toString();
    }
}
