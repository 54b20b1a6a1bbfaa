/*
 * Each startBackgroundTask acquires a new partial WakeLock and files it under a fresh id, and
 * stopBackgroundTask releases the lock by that id. Every start therefore needs exactly one stop,
 * or the CPU is kept awake.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the process awake while an event is handled: each background task holds a partial WakeLock
 * until it is stopped.
 */
public class BackgroundTaskManager {
    private static BackgroundTaskManager instance;

    /**
     * Maps ids to held locks; both methods are synchronized on the instance, which guards this map
     * and the counter.
     */
    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TSLocationManager:task");
        wakeLock.acquire();
        // Pre-increment: the first id is 1, then 2 and so on, so 0 is never handed out.
        tasks.put(++lastTaskId, wakeLock);
        return lastTaskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        // An unknown id or one already stopped finds no lock, and the call does nothing.
        if (wakeLock != null) {
            wakeLock.release();
        }
    }
}
