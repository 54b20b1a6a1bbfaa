/*
 * Keeps at most one platform location subscription, held in the static listener. start picks the
 * current provider, removes any earlier listener through stop, marks TSConfig enabled and
 * registers a new listener on the main looper. Each fix becomes a TSLocation that is posted on
 * EventBus and stored when TSConfig allows; only the first fix after a start goes to the callback.
 * changeTrackingMode saves the mode and then calls start, so a second start replaces the
 * subscription instead of adding one.
 */
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracks the device's location: each update is posted on EventBus as a TSLocation and stored when TSConfig
 * says so.
 */
public class TrackingService {
    /**
     * Codes passed to TSLocationCallback.onError.
     */
    public static final int ERROR_PERMISSION_DENIED = 1;
    public static final int ERROR_LOCATION_UNAVAILABLE = 2;

    /**
     * Minimum time between updates; the minimum distance passed with it is 0, so any move counts.
     */
    private static final long INTERVAL_MS = 1000L;

    /**
     * The live listener, or null when not tracking; start and stop change it under the class lock.
     */
    private static LocationListener listener;

    public static synchronized void start(final Context context, final TSLocationCallback callback) {
        final String provider = TSLocationManager.getInstance(context).getCurrentLocationProvider();
        // Returns before stop is called, so tracking from an earlier start keeps running when no
        // provider is enabled.
        if (provider == null) {
            TSLog.logger.warn(TSLog.warn("TrackingService: no location provider is enabled"));
            callback.onError(ERROR_LOCATION_UNAVAILABLE);
            return;
        }
        // Unregisters the previous listener first; otherwise both listeners would receive, post
        // and store every fix.
        stop(context);
        final TSConfig config = TSConfig.getInstance(context);
        config.setEnabled(true);
        listener = new LocationListener() {
            // Held per listener, so after each restart that start's callback gets its own first
            // location.
            private boolean first = true;

            @Override
            public void onLocationChanged(Location location) {
                // Records the provider chosen at start, not the one reported by the Location.
                TSLocation tsLocation = new TSLocation(context, location,
                        ActivityRecognitionService.getMostProbableActivity(), provider);
                EventBus.getDefault().post(tsLocation);
                if (config.shouldPersist(tsLocation)) {
                    LocationDAO.getInstance(context).persist(tsLocation);
                }
                // Updates arrive on the main looper, so this flag is only read and written from
                // one thread.
                if (first) {
                    first = false;
                    callback.onLocation(tsLocation);
                }
            }
        };
        try {
            // Throws SecurityException without location permission; the catch then clears the
            // listener and resets enabled so that getEnabled matches what is running.
            getLocationManager(context).requestLocationUpdates(provider, INTERVAL_MS, 0, listener, Looper.getMainLooper());
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("TrackingService: " + e.getMessage()));
            listener = null;
            config.setEnabled(false);
            callback.onError(ERROR_PERMISSION_DENIED);
        }
    }

    /**
     * Stores the mode before restarting; not synchronized itself, but start is.
     */
    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        start(context, callback);
    }

    /**
     * Does nothing when not tracking, and leaves TSConfig's enabled flag as it is.
     */
    public static synchronized void stop(Context context) {
        if (listener != null) {
            getLocationManager(context).removeUpdates(listener);
            listener = null;
        }
    }

    private static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
