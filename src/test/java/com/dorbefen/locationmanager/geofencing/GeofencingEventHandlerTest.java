/*
 * Robolectric tests of GeofencingEventHandler. Before each test the geofences home and work are
 * stored; enter then feeds an ENTER event for the identifiers given, with a fresh background task.
 * Subscriber collects EventBus posts into posted in arrival order. A released wake lock signals
 * that the handler's background work, such as storing and syncing, has ended. Tests change
 * TSConfig with updateWithJSONObject to cover syncing to a server, persist off, autoSync off and
 * the licence-gated PersistEvent.
 */
package com.dorbefen.locationmanager.geofencing;

import static com.dorbefen.locationmanager.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;

import com.dorbefen.locationmanager.TestSupport.Server;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofencingEventHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the posting thread in post order; tests read it by index.
     */
    private final List<Object> posted = new ArrayList<>();

    /**
     * Inner classes, so that their methods can add to this test's posted list.
     */
    public class Subscriber {
        @Subscribe
        public void onLocation(TSLocation location) {
            posted.add(location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            posted.add(event);
        }
    }

    public class PersistSubscriber extends Subscriber {
        @Subscribe
        public void onPersist(PersistEvent event) {
            posted.add(event);
        }
    }

    /**
     * Not final: a test may swap in a PersistSubscriber before its first enter, and unsubscribe
     * then unregisters whichever one was used.
     */
    private Object subscriber = new Subscriber();

    @Before
    public void addGeofences() throws Exception {
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(context);
        for (String identifier : Arrays.asList("home", "work")) {
            bg.addGeofence(new TSGeofence.Builder().setIdentifier(identifier)
                    .setLatitude(45.5).setLongitude(-73.6).setRadius(200).build());
        }
    }

    @After
    public void unsubscribe() {
        EventBus.getDefault().unregister(subscriber);
    }

    private void enter(String... identifiers) {
        // EventBus throws when one subscriber is registered twice, and some tests call enter
        // twice.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        List<Geofence> geofences = new ArrayList<>();
        for (String identifier : identifiers) {
            geofences.add(new Geofence(identifier));
        }
        Location location = new Location("fused");
        // Not at the geofences' centres; the assertions look for these exact coordinates in events
        // and stored rows.
        location.setLatitude(45.51);
        location.setLongitude(-73.61);
        new GeofencingEventHandler(context, new GeofencingEvent(Geofence.getGEOFENCE_TRANSITION_ENTER(), geofences, location), taskId);
    }

    private void awaitTaskStopped() throws Exception {
        // The lock just acquired by startBackgroundTask in enter; it must still be held before
        // waiting.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        await(() -> {
            // Advances the main looper's clock by 100 ms each poll, so delayed posts also run
            // before the lock is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !wakeLock.isHeld();
        });
    }

    private List<LocationModel> stored() {
        return LocationDAO.getInstance(context).all();
    }

    @Test
    public void enterIsPostedStoredAndTheTaskStopped() throws Exception {
        enter("home", "school", "work");

        // Three posts for three identifiers: one TSLocation first, then a GeofenceEvent for each
        // stored geofence; the unstored school posts nothing.
        assertEquals(3, posted.size());
        assertTrue(posted.get(0) instanceof TSLocation);
        GeofenceEvent home = (GeofenceEvent) posted.get(1);
        assertEquals("home", home.getGeofence().getIdentifier());
        assertEquals(Geofence.getGEOFENCE_TRANSITION_ENTER(), home.getTransition());
        assertEquals(-73.61, home.getLocation().toJson().getJSONObject("coords").getDouble("longitude"), 0);
        assertEquals("work", ((GeofenceEvent) posted.get(2)).getGeofence().getIdentifier());

        // autoSync is on with no url: sync fails and both rows stay.
        awaitTaskStopped();
        // Two rows, one for each stored geofence that was entered.
        assertEquals(2, stored().size());
        assertEquals(45.51, stored().get(0).json.getJSONObject("coords").getDouble("latitude"), 0);
    }

    @Test
    public void syncPostsStoredLocationsAndDeletesThem() throws Exception {
        try (Server server = new Server(200)) {
            // With a url set, sync posts the stored rows as a JSON array and deletes them once the
            // server answers 200.
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", server.url()));
            enter("home");
            await(() -> !server.bodies.isEmpty() && stored().isEmpty());
            JSONObject coords = new JSONArray(server.bodies.get(0)).getJSONObject(0).getJSONObject("coords");
            assertEquals(45.51, coords.getDouble("latitude"), 0);
        }
    }

    @Test
    public void nothingIsStoredWhilePersistIsOff() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        config.updateWithJSONObject(new JSONObject().put("persist", false));
        enter("home");
        // The second enter has persist on but room for 0 records, so it stores nothing either.
        config.updateWithJSONObject(new JSONObject().put("persist", true).put("maxRecordsToPersist", 0));
        enter("home");
        // Checks the latest lock, the one from the second enter.
        awaitTaskStopped();
        assertTrue(stored().isEmpty());
        // Events are still posted when nothing is stored.
        assertEquals("home", ((GeofenceEvent) posted.get(posted.size() - 1)).getGeofence().getIdentifier());
    }

    @Test
    public void theTaskStopsWithoutAutoSync() throws Exception {
        // Without autoSync nothing is sent, the single row stays, and the task is still stopped.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("autoSync", false));
        enter("home");
        awaitTaskStopped();
        assertEquals(1, stored().size());
    }

    @Test
    public void persistEventNeedsTheLicence() throws Exception {
        // Must be set before enter, which registers the subscriber on its first call.
        subscriber = new PersistSubscriber();
        enter("home");
        for (Object event : posted) {
            assertFalse(event instanceof PersistEvent);
        }
        assertTrue(stored().isEmpty());
    }
}
