/*
 * Runs the library end to end under Robolectric and prints what comes back, asserting nothing. It
 * adds two geofences and feeds GeofencingEventHandler an ENTER for both while a background task
 * holds a wake lock, then lists the stored locations. It then starts tracking and stops it through
 * the bridge command queue, waiting for the enabled flag to drop. Last, it prints the signature
 * check's answer.
 */
package com.dorbefen.locationmanager;

import static com.dorbefen.locationmanager.TestSupport.await;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.bridge.BridgeCommand;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofencingEventHandler;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.locationmanager.verification.SignatureVerifier;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: does an app's part under Robolectric and prints what the library gives back.
 * Not a test; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * EventBus calls onGeofence on the posting thread, the default thread mode, once for each
     * GeofenceEvent posted.
     */
    public static class Listener {
        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            System.out.println("GeofenceEvent: " + event.getGeofence().getIdentifier()
                    + ", transition " + event.getTransition() + ", location " + event.getLocation());
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(context);
        bg.addGeofence(new TSGeofence.Builder().setIdentifier("home").setLatitude(45.50).setLongitude(-73.57).setRadius(150).build());
        bg.addGeofence(new TSGeofence.Builder().setIdentifier("office").setLatitude(45.51).setLongitude(-73.56).setRadius(300).build());

        EventBus.getDefault().register(new Listener());
        // The task id goes to the handler; the geofencing tests show its wake lock released once
        // the event's work ends.
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        Location location = new Location("fused");
        location.setLatitude(45.505);
        location.setLongitude(-73.565);
        location.setTime(System.currentTimeMillis());
        // The constructor does the work: as the handler tests show, the events are already posted
        // when it returns, so the instance is not kept.
        new GeofencingEventHandler(context, new GeofencingEvent(Geofence.getGEOFENCE_TRANSITION_ENTER(),
                Arrays.asList(new Geofence("home"), new Geofence("office")), location), taskId);
        // Nothing waits for the library's background work before these rows are read.
        for (LocationModel stored : LocationDAO.getInstance(context).all()) {
            System.out.println("stored location " + stored.id + ": " + stored.json);
        }

        final TSConfig config = TSConfig.getInstance(context);
        // onLocation is left empty: under Robolectric no fix arrives unless one is simulated.
        TrackingService.start(context, new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
            }

            @Override
            public void onError(Integer error) {
                System.out.println("TrackingService error " + error);
            }
        });
        // start sets enabled at once when a provider is enabled, so this prints true; with none,
        // the error line is printed first and this prints false.
        System.out.println("enabled before enqueue: " + config.getEnabled());
        // Two invocations: the unknown name nope, then the empty name, which stops tracking. They
        // run off this thread, so await below waits for the effect.
        BridgeCommand.enqueue(context, new JSONArray("[[\"nope\"], [\"\"]]"));
        // Idles the main looper between checks and throws AssertionError after 5 seconds.
        await(() -> !config.getEnabled());
        System.out.println("enabled after enqueue: " + config.getEnabled());

        // LicenceTest shows this is false when the app's manifest has no licence key.
        System.out.println("SignatureVerifier.isValid: " + SignatureVerifier.isValid(context));
    }
}
