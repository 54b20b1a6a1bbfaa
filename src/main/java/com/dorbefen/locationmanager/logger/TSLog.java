/*
 * Static logger. Each call is filtered by level, written to android.util.Log and added with its
 * time to an in-memory list. The list lives only in static memory, so it ends with the process. It
 * is trimmed of entries older than maxHistory days whenever a new entry is added. uploadLog copies
 * the entries in a query's window under the list's lock, then posts them as a JSON array on the
 * shared BackgroundGeolocation pool. error, warn, header and boxRow only build strings for callers
 * to pass to logger.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.settings.LocationSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * The library's log: writes to android.util.Log and keeps its entries for maxHistory days, for uploadLog
 * and destroyLog. Levels: 1 error, 2 warn, 3 info, 4 debug, 5 verbose; 0 logs nothing.
 */
public class TSLog {
    private static final String TAG = "TSLocationManager";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The value is a long, so maxHistory × DAY_MS is computed
     * in long arithmetic.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * Indexed by level, so level 1 gives ERROR and level 4 gives DEBUG.
     */
    private static final String[] LEVEL_NAMES = {"", "ERROR", "WARN", "INFO", "DEBUG"};

    public static final Logger logger = new Logger();

    private static final List<Entry> entries = new ArrayList<>();
    private static int logLevel = LocationSettings.DEFAULT_LOG_LEVEL;
    private static int maxHistory = LocationSettings.DEFAULT_LOG_MAX_HISTORY;

    private static class Entry {
        final long time;
        final String text;

        Entry(long time, String text) {
            this.time = time;
            this.text = text;
        }
    }

    public static class Logger {
        public void error(String message) {
            log(1, message, null);
        }

        public void error(String message, Throwable error) {
            log(1, message, error);
        }

        public void warn(String message) {
            log(2, message, null);
        }

        public void info(String message) {
            log(3, message, null);
        }

        public void debug(String message) {
            log(4, message, null);
        }

        public void debug(String message, Throwable error) {
            log(4, message, error);
        }
    }

    private static void log(int level, String message, Throwable error) {
        // For example, with logLevel 3 a debug message (4) is dropped before it reaches Log or the
        // list, while info (3) and error (1) are kept.
        if (level > logLevel) {
            return;
        }
        String text = (error == null) ? message : message + "\n" + Log.getStackTraceString(error);
        // android.util.Log priorities: ERROR 6, WARN 5, INFO 4, DEBUG 3
        Log.println(7 - level, TAG, text);
        long now = System.currentTimeMillis();
        synchronized (entries) {
            Iterator<Entry> iterator = entries.iterator();
            // Entries are added in time order, so the oldest come first, and the loop removes from
            // the front until it reaches the first entry inside the window. With maxHistory 3, the
            // cutoff is now − 259,200,000 ms.
            while (iterator.hasNext() && iterator.next().time < now - maxHistory * DAY_MS) {
                iterator.remove();
            }
            entries.add(new Entry(now, LEVEL_NAMES[level] + " " + text));
        }
    }

    /**
     * Prefix helper: callers wrap a message in it and pass the result to logger.error.
     */
    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    public static String header(String title) {
        return "\n╔═════════════════════════════════════════════\n║ " + title
                + "\n╠═════════════════════════════════════════════\n";
    }

    public static String boxRow(String text) {
        return "╟─ " + text + "\n";
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMaxHistory(int days) {
        maxHistory = days;
    }

    public static void destroyLog() {
        synchronized (entries) {
            entries.clear();
        }
    }

    public static void uploadLog(Context context, final String url, SQLQuery query, final TSCallback callback) {
        final JSONArray log = new JSONArray();
        synchronized (entries) {
            for (Entry entry : entries) {
                // Both ends of the window are inclusive.
                if (entry.time >= query.start && entry.time <= query.end) {
                    log.put(entry.text);
                }
            }
        }
        // The entries were copied before this hand-off, so log calls made during the upload don't
        // change what is sent.
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int status = BackgroundGeolocation.post(url, log.toString());
                    if (status / 100 == 2) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("uploadLog: HTTP " + status);
                    }
                } catch (IOException e) {
                    callback.onFailure("uploadLog: " + e.getMessage());
                }
            }
        });
    }
}
