/*
 * Handles one platform geofencing event, and all the work happens inside the constructor. It logs
 * the transition and the triggering geofence ids, adds odometer, battery and motion extras to the
 * triggering location, and posts that location on the default EventBus. For each triggering
 * geofence found in the geofence store, it builds a GeofenceEvent, persists the event's location
 * and then posts the event. Persistence goes either to a PersistEvent subscriber or to the
 * location store, with an optional sync afterwards. Handling each triggering geofence ends by
 * scheduling a stop of the background task whose id was passed in.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.plugin.DebugDetector;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofencingEventHandler {
    public static String TAG = Application.decode("");

    private final Context context;
    /**
     * Id of the background task that scheduleStop ends, so the task stays alive until persistence
     * or sync has finished.
     */
    private final int taskId;

    public GeofencingEventHandler(Context context, GeofencingEvent geofencingEvent, int taskId) {
        this.taskId = taskId;
        this.context = context;
        // The instance has no other public entry point, so building it runs the whole handling at
        // once.
        handleGeofenceEvent(geofencingEvent);
    }

    /**
     * The stop is posted to the main looper after the delay, whatever thread calls this, and it
     * may run once for each triggering geofence.
     */
    private void scheduleStop(long delay) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(TAG + Application.decode(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Changes the given Location in place; if it had no extras, the new Bundle is attached only by
     * setExtras at the end.
     */
    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decode(""), Application.decode(""));
        float odometer = config.getOdometer();
        extras.putFloat(Application.decode(""), odometer);
        // Add battery info from the sticky battery broadcast.
        IntentFilter ifilter = new IntentFilter(Application.decode(""));
        // Passing a null receiver returns the current sticky broadcast without registering
        // anything, or null when there is none.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        if (batteryStatus != null) {
            int level = batteryStatus.getIntExtra(Application.decode(""), -1);
            int scale = batteryStatus.getIntExtra(Application.decode(""), -1);
            // The level is scaled to a fraction, for example level 45 with scale 100 gives 0.45.
            float batteryLevel = level / (float) scale;

            extras.putFloat(Application.decode(""), batteryLevel);

            // Are we charging / charged?
            int status = batteryStatus.getIntExtra(Application.decode(""), -1);
            // Only the charging and full statuses count as charging; discharging, not charging and
            // unknown all give false.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(Application.decode(""), isCharging);
        }
        location.setExtras(extras);
    }

    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);
        // Locations the config rejects are never stored, and the task is still stopped after one
        // second.
        if (!config.shouldPersist(tsLocation)) {
            scheduleStop(1000);
            return;
        }

        // When a PersistEvent subscriber exists, storage is handed to it, and the max-days and
        // persist settings below are not checked.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            DebugDetector dd = DebugDetector.getInstance();
            // The event is posted only when detect returns true; otherwise a warning is logged and
            // nothing is persisted.
            if (dd.detect(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decode("")));
            }
        } else {
            // Skip any attempt to persist when maxDaysToPersist == 0 or persist is disabled
            if (config.getMaxDaysToPersist() == 0 || !config.getPersist()) {
                scheduleStop(1000);
                return;
            }

            // Auto-sync is attempted only after a successful write; a failed write is logged, and
            // the task is then stopped.
            if (LocationDAO.getInstance(context).persist(tsLocation)) {
                // Automatic Sync
                if (TSConfig.getInstance(context).getAutoSync()) {
                    // Sync finishes later, so both callbacks schedule the stop themselves.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            scheduleStop(1000);
                        }
                        @Override
                        public void onFailure(String error) {
                            scheduleStop(1000);
                        }
                    });
                    // Returning here skips the immediate stop below, so the task lives until the
                    // sync callback runs.
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.decode("") + tsLocation));
            }
        }
        scheduleStop(1000);
    }

    /**
     * Handles incoming Geofence events.  Posts GeofenceEvent to EventBus.Default.
     * @param event
     */
    private void handleGeofenceEvent(GeofencingEvent event) {
        String label = Application.decode("");
        String sound = "";
        // When the transition is none of enter, exit or dwell, the label keeps its initial value
        // and the sound stays empty.
        int transition = event.getGeofenceTransition();

        if (transition == Geofence.getGEOFENCE_TRANSITION_ENTER()) {
            label = Application.decode("");
            sound = Application.decode("");
        } else if (transition == Geofence.getGEOFENCE_TRANSITION_EXIT()) {
            label = Application.decode("");
            sound = Application.decode("");
        } else if (transition == Geofence.getGEOFENCE_TRANSITION_DWELL()) {
            label = Application.decode("");
            sound = Application.decode("");
        }
        TSMediaPlayer.getInstance().debug(context, sound);

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.decode("") + label));
        // The same list is walked again below; here it only fills the log box.
        List<Geofence> geofences = event.getTriggeringGeofences();
        for (Geofence geofence : geofences) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.decode(""));
        TSLog.logger.info(sb.toString());

        Location location = event.getTriggeringLocation();

        // Must run before getExtras below, because it guarantees that the location has a non-null
        // Bundle.
        addLocationExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager tsLocationManager = TSLocationManager.getInstance(context);

        Bundle extras = location.getExtras();
        boolean isMoving = config.getIsMoving();
        extras.putBoolean(Application.decode(""), isMoving);
        float odometer = config.getOdometer();
        extras.putFloat(Application.decode(""), odometer);

        // This copy includes the current location provider and is posted alone, before any
        // geofence-specific handling.
        TSLocation tsLocation = new TSLocation(
                context,
                location,
                ActivityRecognitionService.getMostProbableActivity(),
                tsLocationManager.getCurrentLocationProvider()
        );
        EventBus.getDefault().post(tsLocation);

        for (Geofence geofence : event.getTriggeringGeofences()) {
            // The geofence is looked up by request id; an unknown id is logged, the task stop is
            // scheduled, and no GeofenceEvent is posted for it.
            TSGeofence tsGeofence = geofenceDAO.find(geofence.getRequestId());
            if (tsGeofence == null) {
                TSLog.logger.error(Application.decode("") + geofence.getRequestId());
                scheduleStop(1000);
                continue;
            }
            // Each geofence event gets its own TSLocation, without a provider, built from the same
            // shared platform Location.
            TSLocation tsGeofenceLocation = new TSLocation(
                    context,
                    location,
                    ActivityRecognitionService.getMostProbableActivity()
            );

            GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsGeofence, tsGeofenceLocation);
            // When Persist = OFF setting
            if (config.getMaxRecordsToPersist() == 0) {
                scheduleStop(1000);
            } else {
                persistLocation(geofenceEvent.getLocation());
            }

            // Posted after the persistence attempt, whether that attempt succeeded, failed or was
            // skipped.
            EventBus.getDefault().post(geofenceEvent);
        }
    }
}
