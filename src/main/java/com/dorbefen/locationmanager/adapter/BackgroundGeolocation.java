/*
 * Turns app calls into config writes, service stops, geofence rows and HTTP uploads. Most methods
 * work on the caller's thread and call their TSCallback before they return. Only sync hands its
 * work to the shared cached thread pool, and it calls back from a pool thread. State lives
 * elsewhere: TSConfig holds flags such as enabled, isMoving and schedulerEnabled, GeofenceDAO and
 * LocationDAO hold rows in the shared SQLite database, and TSLog holds the log. sync reads every
 * stored location, posts them as one JSON array through post, and deletes exactly those rows only
 * after a 2xx answer.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * The library's front: tracking, schedule, pace, geofences, log and sync.
 */
public class BackgroundGeolocation {
    /**
     * Cached pool: it reuses idle threads and creates new ones as needed. TSLog.uploadLog submits
     * to the same pool through getThreadPool.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private static BackgroundGeolocation instance;

    private final Context context;

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The instance is rebuilt whenever a caller passes a different application context, so the
        // held context always matches the latest caller's application.
        if (instance == null || instance.context != applicationContext) {
            instance = new BackgroundGeolocation(applicationContext);
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public void stop(TSCallback callback) {
        // The flag is written before the service stops, so code that reads TSConfig already sees
        // tracking as disabled.
        TSConfig.getInstance(context).setEnabled(false);
        TrackingService.stop(context);
        callback.onSuccess();
    }

    public void startSchedule() {
        TSConfig.getInstance(context).setSchedulerEnabled(true);
    }

    public void stopSchedule() {
        TSConfig.getInstance(context).setSchedulerEnabled(false);
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        GeofenceDAO.getInstance(context).persist(geofence);
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        for (TSGeofence geofence : geofences) {
            // Stops at the first geofence that fails to store. Earlier geofences in the list stay
            // stored, and later ones are never tried.
            if (!dao.persist(geofence)) {
                callback.onFailure("addGeofences: " + geofence.getIdentifier() + " is not stored");
                return;
            }
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        if (GeofenceDAO.getInstance(context).remove(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("removeGeofence: no geofence " + identifier);
        }
    }

    /**
     * Removes the geofences of the given identifiers; an empty list removes all.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // With an empty list, removeAll runs, the loop below has nothing to do and onSuccess
        // follows, even if no geofences existed.
        if (identifiers.isEmpty()) {
            dao.removeAll();
        }
        for (String identifier : identifiers) {
            // As in addGeofences, the first unknown identifier ends the call with onFailure, and
            // removals made before it stay in place.
            if (!dao.remove(identifier)) {
                callback.onFailure("removeGeofences: no geofence " + identifier);
                return;
            }
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }

    /**
     * Posts the stored locations as JSON to TSConfig's url, and deletes them once the server answers 2xx.
     */
    public void sync(final TSSyncCallback callback) {
        // The url is read on the caller's thread, but the empty check runs on the pool thread, so
        // every callback of sync arrives off the caller's thread.
        final String url = TSConfig.getInstance(context).getUrl();
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (url.isEmpty()) {
                    callback.onFailure("sync: no url is configured");
                    return;
                }
                LocationDAO dao = LocationDAO.getInstance(context);
                List<LocationModel> locations = dao.all();
                JSONArray body = new JSONArray();
                for (LocationModel location : locations) {
                    body.put(location.json);
                }
                try {
                    int status = post(url, body.toString());
                    // Integer division gives the status class: 204 / 100 = 2 passes, while 302 /
                    // 100 = 3 and 500 / 100 = 5 fail.
                    if (status / 100 != 2) {
                        callback.onFailure("sync: HTTP " + status);
                        return;
                    }
                } catch (IOException e) {
                    callback.onFailure("sync: " + e.getMessage());
                    return;
                }
                // Deletes only the rows read above, so locations stored while the request was in
                // flight stay for the next sync. Every failure path returns before this line and
                // leaves all rows in place.
                dao.destroy(locations);
                callback.onSuccess(locations);
            }
        });
    }

    /**
     * POSTs the JSON body to the url.
     * @return the HTTP status of the answer
     */
    public static int post(String url, String json) throws IOException {
        // A malformed url throws MalformedURLException, which is an IOException, before any
        // connection exists.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.close();
            // getResponseCode waits for the server's answer. The finally block disconnects even
            // when writing the body throws.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
