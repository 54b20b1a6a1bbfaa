/*
 * Gives TrackingService the activity attached to each location; every call builds a new
 * DetectedActivity, so callers never share one.
 */
package com.dorbefen.locationmanager.service;

import com.dorbefen.xms.g.location.DetectedActivity;

public class ActivityRecognitionService {
    /**
     * @return the most probable activity known; no activity recognition runs in this build, so an unknown one
     */
    public static DetectedActivity getMostProbableActivity() {
        return new DetectedActivity(DetectedActivity.getUNKNOWN(), 100);
    }
}
