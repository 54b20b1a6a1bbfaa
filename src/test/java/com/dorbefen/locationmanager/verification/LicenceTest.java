/*
 * Robolectric tests that the licence checks refuse in an app whose manifest has no key. One checks
 * SignatureVerifier and that LocationSettings.startTracking then leaves tracking off and shows
 * toasts. The other checks that DebugDetector records a plugin event yet still refuses, and logs a
 * failed class lookup.
 */
package com.dorbefen.locationmanager.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.plugin.DebugDetector;
import com.dorbefen.locationmanager.settings.LocationSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The app's manifest has no licence key here: both checks must run and refuse. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signatureVerifierRefusesAndTellsTheUser() {
        // Checked before and after startTracking: that call does not turn the refusal into a pass.
        assertFalse(SignatureVerifier.isValid(context));
        assertFalse(LocationSettings.isTracking(context));
        LocationSettings.startTracking(context);
        // The toasts are posted to the main looper, so they show only once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(SignatureVerifier.isValid(context));
        assertFalse(LocationSettings.isRunning());
    }

    @Test
    public void debugDetectorRefuses() throws Exception {
        DebugDetector detector = DebugDetector.getInstance();
        // The next assert shows handleEvent stores PLUGIN_EVENT in TSConfig under the empty event
        // key, yet detect still refuses.
        detector.handleEvent(context, DebugDetector.PLUGIN_EVENT);
        assertEquals(DebugDetector.PLUGIN_EVENT, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(detector.detect(context));

        detector.processConfig(context, new JSONObject().put("event", DebugDetector.PLUGIN_EVENT).put("other", "x"));
        // ShadowLog keeps the Log calls; the first one under the empty tag starts with
        // ClassNotFoundException's class name.
        assertTrue(ShadowLog.getLogsForTag("").get(0).msg.startsWith(ClassNotFoundException.class.getName()));
    }
}
