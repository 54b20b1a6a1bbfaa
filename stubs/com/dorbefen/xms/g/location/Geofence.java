// Stand-in for Google's location services (Geofence): the device's geofencing is not part of this build.
package com.dorbefen.xms.g.location;

/**
 * Google's Geofence is an interface, made through Geofence.Builder.
 */
public class Geofence {
    private final String requestId;

    public Geofence(String requestId) {
        this.requestId = requestId;
    }

    public static int getGEOFENCE_TRANSITION_ENTER() {
        return 1;
    }

    public static int getGEOFENCE_TRANSITION_EXIT() {
        return 2;
    }

    public static int getGEOFENCE_TRANSITION_DWELL() {
        return 4;
    }

    public String getRequestId() {
        return requestId;
    }
}
