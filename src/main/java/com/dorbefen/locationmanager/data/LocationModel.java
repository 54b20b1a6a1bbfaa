/*
 * Pairs a stored row's id, which LocationDAO.destroy deletes by, with the row's parsed JSON.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * One stored location row.
 */
public class LocationModel {
    public final long id;
    public final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }
}
