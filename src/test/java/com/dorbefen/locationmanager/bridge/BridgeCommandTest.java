/*
 * Robolectric tests of the bridge command queue, log upload and deletion, geofence storage and
 * tracking. Each test uses the application context and the TSConfig singleton. Result keeps the
 * last callback answer in volatile fields, so await, polling on the test thread, sees answers
 * written on other threads. Uploads go to a TestSupport.Server, and the tests check the bodies it
 * recorded.
 */
package com.dorbefen.locationmanager.bridge;

import static com.dorbefen.locationmanager.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.TestSupport.Server;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeCommandTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TSConfig config = TSConfig.getInstance(context);
    /**
     * Robolectric's LocationManager, whose shadow lets tests simulate fixes, enable or disable
     * providers and list registered listeners.
     */
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    /** Keeps what a callback was answered. */
    private static class Result implements TSCallback, TSLocationCallback {
        /**
         * success, failure: followed by the message, or error followed by the code; null until
         * answered, which is what uploadLog waits on.
         */
        volatile String outcome;
        volatile TSLocation location;

        @Override
        public void onSuccess() {
            outcome = "success";
        }

        @Override
        public void onFailure(String error) {
            outcome = "failure: " + error;
        }

        @Override
        public void onLocation(TSLocation location) {
            this.location = location;
        }

        @Override
        public void onError(Integer error) {
            outcome = "error " + error;
        }
    }

    /**
     * Uploads the log with a new SQLQuery and waits up to 5 seconds for an answer, then returns
     * the outcome string.
     */
    private String uploadLog(Server server) throws Exception {
        Result upload = new Result();
        TSLog.uploadLog(context, server.url(), SQLQuery.create(), upload);
        await(() -> upload.outcome != null);
        return upload.outcome;
    }

    @Test
    public void queueRunsEachInvocationInTurn() throws Exception {
        TrackingService.start(context, new Result());
        assertTrue(config.getEnabled());

        // The unknown name fails, the empty one stops tracking.
        BridgeCommand.enqueue(context, new JSONArray("[[\"nope\"], [\"\"]]"));
        await(() -> !config.getEnabled());
        // The empty name removed the platform listener too, not just the enabled flag.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // A malformed invocation is logged, and a later one still runs.
        BridgeCommand.enqueue(context, new JSONArray());
        TrackingService.start(context, new Result());
        // A flat array is taken as a single invocation: its empty name stops tracking again, which
        // the await below needs to finish.
        BridgeCommand.enqueue(context, new JSONArray("[\"\"]"));
        await(() -> !config.getEnabled());

        try (Server server = new Server(200)) {
            assertEquals("success", uploadLog(server));
            // The only request's body is a JSON array of log lines.
            JSONArray log = new JSONArray(server.bodies.get(0));
            int unknown = 0;
            for (int i = 0; i < log.length(); i++) {
                // Counts ERROR lines for the name nope. Exactly one shows the first enqueue logged
                // it once and the later invocations did not log it again.
                if (log.getString(i).startsWith("ERROR " + TSLog.error("nope"))) {
                    unknown++;
                }
            }
            assertEquals(1, unknown);
        }
    }

    @Test
    public void uploadLogFailsOnNon2xxAndDestroyLogEmptiesIt() throws Exception {
        // A line written before destroyLog must be gone afterwards, so the upload below sends the
        // empty array.
        TSLog.logger.info("kept");
        Result destroyed = new Result();
        BackgroundGeolocation.getInstance(context).destroyLog(destroyed);
        // Read without await: destroyLog answered before returning.
        assertEquals("success", destroyed.outcome);
        try (Server server = new Server(200)) {
            assertEquals("success", uploadLog(server));
            assertEquals("[]", server.bodies.get(0));
        }
        try (Server server = new Server(500)) {
            // A non-2xx status reaches onFailure with this exact message, here for 500.
            assertEquals("failure: uploadLog: HTTP 500", uploadLog(server));
        }
    }

    @Test
    public void geofencesAreRefusedStoredAndRemoved() throws Exception {
        try {
            // build throws TSGeofence.Exception when no identifier is set; fail runs only if it
            // returns.
            new TSGeofence.Builder().setLatitude(1).setLongitude(2).setRadius(100).build();
            fail("a geofence without identifier is built");
        } catch (TSGeofence.Exception expected) {
        }
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        Result added = new Result();
        bg.addGeofences(Arrays.asList(geofence("home"), geofence("work")), added);
        // Read without await: addGeofences answered before returning, and the rows are already
        // stored.
        assertEquals("success", added.outcome);
        assertEquals("home", dao.find("home").getIdentifier());

        Result unknown = new Result();
        bg.removeGeofence("school", unknown);
        // Removing an identifier that is not stored fails, naming it in the message.
        assertEquals("failure: removeGeofence: no geofence school", unknown.outcome);

        Result all = new Result();
        // An empty list removes every stored geofence, not none, as the two null finds below show.
        bg.removeGeofences(Collections.<String>emptyList(), all);
        assertEquals("success", all.outcome);
        assertNull(dao.find("home"));
        assertNull(dao.find("work"));
    }

    private static TSGeofence geofence(String identifier) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(45.5).setLongitude(-73.6).setRadius(200).build();
    }

    @Test
    public void trackingDeliversTheFirstLocationOrAnError() throws Exception {
        Result result = new Result();
        // The mode is stored before tracking restarts, so it can be read at once.
        TrackingService.changeTrackingMode(context, 1, result);
        assertEquals(1, config.getTrackingMode());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        shadowOf(locationManager).simulateLocation(location);
        // The listener was registered on the main looper, so the fix reaches it only once the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45.5, result.location.toJson().getJSONObject("coords").getDouble("latitude"), 0);
        // One row: with the default config the first fix is stored.
        assertEquals(1, LocationDAO.getInstance(context).all().size());

        // With every provider off, getCurrentLocationProvider gives null and start answers
        // ERROR_LOCATION_UNAVAILABLE before returning.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        Result none = new Result();
        TrackingService.start(context, none);
        assertEquals("error " + TrackingService.ERROR_LOCATION_UNAVAILABLE, none.outcome);
    }
}
