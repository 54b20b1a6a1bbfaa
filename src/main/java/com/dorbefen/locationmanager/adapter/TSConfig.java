/*
 * Keeps the library's settings as one JSON object in memory and mirrors it to SharedPreferences
 * after every change. The constructor loads the stored string once, and all later reads come from
 * the in-memory object. Every write goes through set, which puts the key and then rewrites the
 * whole object with apply. Getters supply defaults for absent keys, many of them from
 * LocationSettings. Reads and writes synchronize on the single instance, so concurrent setters
 * don't interleave.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.LocationSettings;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's config, kept as one JSON object in SharedPreferences.
 */
public class TSConfig {
    private static final String PREFERENCES = "TSConfig";
    private static final String KEY_CONFIG = "config";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final JSONObject config;

    public static synchronized TSConfig getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Same rule as the other singletons: a different application context builds a fresh
        // instance, which reloads from preferences.
        if (instance == null || instance.context != applicationContext) {
            instance = new TSConfig(applicationContext);
        }
        return instance;
    }

    private TSConfig(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        JSONObject stored;
        try {
            // "{}" is the default, so on first run the config starts empty and every getter
            // returns its default.
            stored = new JSONObject(preferences.getString(KEY_CONFIG, "{}"));
        } catch (JSONException e) {
            // Corrupt stored text is logged and replaced in memory by an empty object. The bad
            // string stays in preferences until the next set overwrites it.
            TSLog.logger.error(TSLog.error("TSConfig: stored config is not JSON"), e);
            stored = new JSONObject();
        }
        config = stored;
    }

    /**
     * Merges the given keys into the stored config.
     */
    public synchronized void updateWithJSONObject(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            set(key, json.opt(key));
        }
    }

    private synchronized void set(String key, Object value) {
        try {
            config.put(key, value);
        } catch (JSONException e) {
            // When org.json rejects a value, for example a non-finite double, the error is logged
            // and the line below still saves the unchanged config.
            TSLog.logger.error(TSLog.error("TSConfig: " + key + " " + e.getMessage()));
        }
        // apply writes in the background. The in-memory object is already updated, so getters see
        // the new value at once.
        preferences.edit().putString(KEY_CONFIG, config.toString()).apply();
    }

    public synchronized boolean getEnabled() {
        return config.optBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    public synchronized boolean getIsMoving() {
        return config.optBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    public synchronized int getTrackingMode() {
        return config.optInt("trackingMode", LocationSettings.DEFAULT_MODE);
    }

    public void setTrackingMode(int trackingMode) {
        set("trackingMode", trackingMode);
    }

    public void setSchedulerEnabled(boolean enabled) {
        set("schedulerEnabled", enabled);
    }

    public synchronized float getOdometer() {
        return (float) config.optDouble("odometer", 0);
    }

    public synchronized JSONObject getParams() {
        JSONObject params = config.optJSONObject("params");
        return (params != null) ? params : new JSONObject();
    }

    public synchronized String getUrl() {
        return config.optString("url", "");
    }

    public synchronized boolean getDebug() {
        return config.optBoolean("debug", LocationSettings.DEFAULT_DEBUG);
    }

    public synchronized boolean getPersist() {
        return config.optBoolean("persist", true);
    }

    public synchronized int getMaxDaysToPersist() {
        return config.optInt("maxDaysToPersist", LocationSettings.NO_MAX_DAYS);
    }

    public synchronized int getMaxRecordsToPersist() {
        return config.optInt("maxRecordsToPersist", LocationSettings.NO_MAX_RECORDS);
    }

    public synchronized boolean getAutoSync() {
        return config.optBoolean("autoSync", LocationSettings.DEFAULT_AUTO_SYNC);
    }

    /**
     * A location is stored while persist is on and maxRecordsToPersist is not 0 (persist off).
     */
    public boolean shouldPersist(TSLocation location) {
        // persist defaults to true. maxRecordsToPersist set to 0 makes the result false whatever
        // persist holds. Any other value leaves the result to persist alone.
        return getPersist() && getMaxRecordsToPersist() != 0;
    }

    public synchronized void setPluginForEvent(int event, String plugin) {
        JSONObject plugins = config.optJSONObject("plugins");
        try {
            set("plugins", ((plugins != null) ? plugins : new JSONObject()).put(plugin, event));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("TSConfig: plugin " + plugin + " " + e.getMessage()));
        }
    }

    /**
     * @return the event that the plugin is stored for, 0 when none
     */
    public synchronized int getPluginForEvent(String plugin) {
        JSONObject plugins = config.optJSONObject("plugins");
        // Returns 0 both when no plugins map exists and when the plugin is missing from it.
        return (plugins != null) ? plugins.optInt(plugin, 0) : 0;
    }
}
