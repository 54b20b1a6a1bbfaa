// Stand-in for Google's location services (GeofencingEvent): the host builds one for each transition
// that the device's geofencing reports.
package com.dorbefen.xms.g.location;

import android.location.Location;

import java.util.List;

public class GeofencingEvent {
    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    /**
     * Google's GeofencingEvent is obtained with fromIntent, not this constructor.
     */
    public GeofencingEvent(int geofenceTransition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.geofenceTransition = geofenceTransition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
