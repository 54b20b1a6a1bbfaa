/*
 * Immutable circular geofence, built only through Builder. build checks for an identifier, both
 * coordinates and a positive radius before the private constructor copies the fields. toJson
 * writes every field under its own name. GeofenceDAO stores that text and reads it back through
 * the same Builder, so the keys written here must match the keys read there.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    /**
     * This nested type is named Exception, so inside TSGeofence that name, including build's
     * throws clause, means this class. Code outside catches it as TSGeofence.Exception.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * org.json drops a key whose value is null, so a geofence without extras has no "extras" key.
     * A non-finite latitude, longitude or radius makes put throw JSONException.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("identifier", identifier)
                .put("latitude", latitude)
                .put("longitude", longitude)
                .put("radius", radius)
                .put("notifyOnEntry", notifyOnEntry)
                .put("notifyOnExit", notifyOnExit)
                .put("notifyOnDwell", notifyOnDwell)
                .put("loiteringDelay", loiteringDelay)
                .put("extras", extras);
    }

    public static class Builder {
        private String identifier;
        /**
         * Boxed Double, so an unset coordinate stays null and build can tell it apart from a real
         * 0.0, such as a point on the equator.
         */
        private Double latitude;
        private Double longitude;
        /**
         * The default of 0 fails the radius check, so every build needs setRadius.
         */
        private float radius;
        /**
         * Defaults: notify on entry and exit, not on dwell, with a loitering delay of 0.
         */
        private boolean notifyOnEntry = true;
        private boolean notifyOnExit = true;
        private boolean notifyOnDwell = false;
        private int loiteringDelay = 0;
        private JSONObject extras;

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("Geofence requires an identifier");
            }
            if (latitude == null || longitude == null) {
                throw new Exception("Geofence " + identifier + " requires a latitude and a longitude");
            }
            // For example, setRadius(0f) or setRadius(-5f) makes build throw, while 0.5f passes.
            if (radius <= 0) {
                throw new Exception("Geofence " + identifier + " requires a positive radius");
            }
            return new TSGeofence(this);
        }
    }
}
