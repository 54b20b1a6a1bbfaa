/*
 * Holds one geofence transition: the geofence, the location, and the transition code, which is
 * read from the GeofencingEvent once at construction. Only that integer is kept from the event, so
 * the event isn't needed afterwards.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.xms.g.location.GeofencingEvent;

public class GeofenceEvent {
    private final TSGeofence geofence;
    private final int transition;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.geofence = geofence;
        this.transition = event.getGeofenceTransition();
        this.location = location;
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public int getTransition() {
        return transition;
    }

    public TSLocation getLocation() {
        return location;
    }
}
