/*
 * Adds locations as JSON rows, reads them all back in insertion order, and deletes a chosen set by
 * id. BackgroundGeolocation.sync calls all and then destroy on the same list, so only the rows it
 * read are removed. Each getInstance wraps the shared DatabaseHelper.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationDAO {
    private final DatabaseHelper helper;

    public static LocationDAO getInstance(Context context) {
        return new LocationDAO(DatabaseHelper.getInstance(context));
    }

    private LocationDAO(DatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * @return true when the location is stored
     */
    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        // The location's uuid travels inside the JSON, while SQLite assigns the row id.
        values.put("json", location.toJson().toString());
        return helper.getWritableDatabase().insert(DatabaseHelper.LOCATIONS, null, values) != -1;
    }

    /**
     * @return the stored locations, oldest first
     */
    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.LOCATIONS, new String[]{"id", "json"},
                null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                try {
                    locations.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    // A row that isn't valid JSON is skipped and logged. It stays in the table,
                    // because destroy removes only the rows it is given.
                    TSLog.logger.error(TSLog.error("LocationDAO: row " + cursor.getLong(0) + " is not JSON"));
                }
            }
        } finally {
            cursor.close();
        }
        return locations;
    }

    public void destroy(List<LocationModel> locations) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // All deletes commit together in one transaction. If an exception comes before
        // setTransactionSuccessful, endTransaction rolls every delete back. An empty list commits
        // nothing.
        db.beginTransaction();
        try {
            for (LocationModel location : locations) {
                db.delete(DatabaseHelper.LOCATIONS, "id = ?", new String[]{String.valueOf(location.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
