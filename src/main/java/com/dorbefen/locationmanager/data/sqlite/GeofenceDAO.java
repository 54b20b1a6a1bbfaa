/*
 * Stores geofences as JSON text keyed by identifier and rebuilds them through TSGeofence.Builder.
 * Each getInstance returns a new DAO over the shared DatabaseHelper, so a DAO carries no state of
 * its own. Writes report success as booleans rather than exceptions, and BackgroundGeolocation
 * turns these into callback results.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceDAO {
    private final DatabaseHelper helper;

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(DatabaseHelper.getInstance(context));
    }

    private GeofenceDAO(DatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * Stores the geofence, replacing one with the same identifier.
     * @return true when it is stored
     */
    public boolean persist(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        try {
            // When toJson throws, as org.json does for non-finite numbers, the geofence is logged
            // and nothing is written.
            values.put("json", geofence.toJson().toString());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("GeofenceDAO: " + geofence.getIdentifier() + " " + e.getMessage()));
            return false;
        }
        // insertWithOnConflict returns -1 on failure. With REPLACE, a second persist with the same
        // identifier overwrites the first row instead of failing.
        return helper.getWritableDatabase().insertWithOnConflict(DatabaseHelper.GEOFENCES, null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * @return the stored geofence, null when there is none of that identifier
     */
    public TSGeofence find(String identifier) {
        Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.GEOFENCES, new String[]{"json"},
                "identifier = ?", new String[]{identifier}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            JSONObject json = new JSONObject(cursor.getString(0));
            // Rebuilding through Builder repeats its checks, so a stored row without coordinates
            // or a positive radius gives null here. extras is read with optJSONObject because
            // toJson leaves that key out when it is null.
            return new TSGeofence.Builder()
                    .setIdentifier(json.getString("identifier"))
                    .setLatitude(json.getDouble("latitude"))
                    .setLongitude(json.getDouble("longitude"))
                    .setRadius((float) json.getDouble("radius"))
                    .setNotifyOnEntry(json.getBoolean("notifyOnEntry"))
                    .setNotifyOnExit(json.getBoolean("notifyOnExit"))
                    .setNotifyOnDwell(json.getBoolean("notifyOnDwell"))
                    .setLoiteringDelay(json.getInt("loiteringDelay"))
                    .setExtras(json.optJSONObject("extras"))
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            // A missing key or a failed check is logged and gives null, the same result as an
            // absent identifier.
            TSLog.logger.error(TSLog.error("GeofenceDAO: " + identifier + " " + e.getMessage()));
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return true when a geofence of that identifier was removed
     */
    public boolean remove(String identifier) {
        // delete returns the number of rows removed, so an unknown identifier gives 0 and the
        // method returns false.
        return helper.getWritableDatabase().delete(DatabaseHelper.GEOFENCES, "identifier = ?",
                new String[]{identifier}) > 0;
    }

    public void removeAll() {
        helper.getWritableDatabase().delete(DatabaseHelper.GEOFENCES, null, null);
    }
}
