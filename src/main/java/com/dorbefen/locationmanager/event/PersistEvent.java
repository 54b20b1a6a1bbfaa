/*
 * Immutable pair of a location and its params object, both exposed as public final fields.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/**
 * Posted for an app that persists locations itself: the location and the configured params to send with it.
 */
public class PersistEvent {
    public final TSLocation location;
    public final JSONObject params;

    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.location = location;
        this.params = params;
    }
}
