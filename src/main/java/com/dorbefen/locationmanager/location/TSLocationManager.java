/*
 * Holds the system LocationManager for one application context and is rebuilt when another
 * application context asks for it.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

public class TSLocationManager {
    private static TSLocationManager instance;

    private final Context context;
    private final LocationManager locationManager;

    public static synchronized TSLocationManager getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new TSLocationManager(applicationContext);
        }
        return instance;
    }

    private TSLocationManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @return the device's best enabled location provider, null when none is enabled
     */
    public String getCurrentLocationProvider() {
        // An empty Criteria sets no requirements, so any provider qualifies. Passing true limits
        // the choice to enabled providers.
        return locationManager.getBestProvider(new Criteria(), true);
    }
}
