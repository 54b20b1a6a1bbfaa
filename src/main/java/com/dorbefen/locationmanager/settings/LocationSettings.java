/*
 * Holds the location tracking configuration as public static fields, mirrored into
 * SharedPreferences and described by a list of SettingEntry records. loadFromJson walks those
 * entries and reads each present key from a JSON object. It clamps the value to the entry's
 * minimum, passes it through an optional transform invoked by reflection, assigns the static field
 * of the same name, then persists the parsed value. applySettingsToStore does the same with
 * defaults, and buildSettingsJson reads back what is stored. A license check hashes the package
 * name and compares it with a key from the manifest meta-data, reporting failures to logcat and
 * the default EventBus. The preferences object must be set before any method that reads or writes
 * it runs.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.verification.SignatureVerifier;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.location.DetectedActivity;
import com.dorbefen.xms.g.location.LocationRequest;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSettings {
    public static Long lastLocationTime;
    public static final long DEFAULT_INTERVAL_SECONDS = 5L;
    public static Integer distanceThreshold;
    public static final float DEFAULT_RADIUS = 100.0F;
    public static ArrayList<Integer> activityTypes;
    public static Boolean heartbeatEnabled;
    public static final long DEFAULT_TIMEOUT_MS = 10000L;
    public static Integer stopTimeout;
    public static final int DEFAULT_THRESHOLD_PERCENT = 75;
    public static Long lastMotionTime;
    public static Boolean stopDetectionEnabled;
    public static final boolean DEFAULT_DEBUG = false;
    public static Boolean headlessEnabled;
    public static final int DEFAULT_MODE = 0;
    public static Integer desiredAccuracy;
    public static final boolean DEFAULT_STOP_ON_TERMINATE = false;
    public static Integer priorityLevel;
    public static final int DEFAULT_PRIORITY = 1;
    public static String licenseKey;
    public static final int NO_LIMIT = -1;
    public static String notificationTitle;
    public static Boolean stationaryEnabled;
    public static Integer fastestInterval;
    public static final boolean DEFAULT_START_ON_BOOT = true;
    public static Boolean foregroundService;
    public static Integer maxRecords;
    public static final boolean DEFAULT_FOREGROUND = false;
    public static JSONObject extrasJson;
    public static final int NO_MAX_RECORDS = -1;
    public static JSONObject headersJson;
    public static JSONObject paramsJson;
    public static String httpUrl;
    public static String notificationText;
    public static String notificationChannel;
    public static String modeName;
    public static final boolean DEFAULT_HEARTBEAT = false;
    public static Integer logMaxDays;
    public static final boolean DEFAULT_AUTO_SYNC = true;
    public static Long stationaryDuration;
    public static final boolean DEFAULT_BATCH = false;
    public static Boolean autoSyncEnabled;
    public static final boolean DEFAULT_GEOFENCE = false;
    public static Boolean forceTracking;
    public static final int NO_MAX_DAYS = -1;
    public static Boolean startOnBoot;
    public static final boolean DEFAULT_WIFI = false;
    public static Integer maxDaysToPersist;
    public static Boolean activityRecognitionEnabled;
    public static Boolean syncEnabled;
    public static Boolean backgroundEnabled;
    /**
     * Backing store for every read and write in this class; as a static reference it is null until
     * assigned, so each preference-touching method requires it to be set first.
     */
    private static SharedPreferences preferences;
    public static Boolean geofenceEnabled;
    public static Boolean batchSyncEnabled;
    public static Boolean persistEnabled;
    public static final int DEFAULT_LOG_LEVEL = 5;
    public static Integer httpTimeout;
    public static final int DEFAULT_LOG_MAX_HISTORY = 3;
    public static Boolean autoRecording;
    public static Boolean stopOnTerminate;
    public static Integer syncThreshold;
    public static Boolean trackingPaused;
    public static String notificationLargeIcon;
    public static String trackingMode;
    public static String notificationIcon;
    public static Boolean debugEnabled;
    public static String authToken;
    public static Float stationaryRadius;
    public static String userAgent;
    public static final int DEFAULT_ACCURACY = 0;
    public static Float distanceFilter;
    public static String customUserAgent;
    public static final long DEFAULT_FASTEST_INTERVAL_MS = 1000L;
    public static Integer recognitionInterval;
    public static String deviceIdentifier;
    public static final long DEFAULT_LOCATION_INTERVAL_MS = 10000L;
    public static Float accuracyThreshold;
    public static JSONArray schedule;
    public static final long DEFAULT_ACTIVITY_INTERVAL_MS = 1000L;
    public static Long motionTime;
    public static String sessionId;
    public static final boolean DEFAULT_STOP_DETECTION = true;
    public static Long elapsedTime;
    public static Boolean wifiEnabled;
    public static Integer stopTimeoutMinutes;
    public static String sessionName;
    public static final boolean DEFAULT_LOW_POWER = false;
    public static Long lastSyncTime;
    public static Integer maxBatchSize;
    public static Boolean elasticityDisabled;
    public static final long DEFAULT_STATIONARY_DURATION = 0L;
    public static Float distanceMultiplier;
    public static final int DEFAULT_MIN_SAMPLES = 25;
    public static Boolean batchEnabled;
    public static final String SETTINGS_PREFIX = Application.decode("");
    public static final String SETTINGS_NAMESPACE = Application.decode("");
    public static final String SETTINGS_FILE = Application.decode("");
    public static final String DEFAULT_METHOD = Application.decode("");
    public static final String EMPTY_URL;
    public static final String EMPTY_TOKEN;
    public static final String DEFAULT_MODE_NAME;
    public static final String EMPTY_TEMPLATE;
    public static final String EMPTY_CHANNEL;
    public static final String DEFAULT_TRACKING_MODE;
    private static final String CONFIG_TAG;
    public static final String DEFAULT_LOCK_KEY;
    public static final String EMPTY_TITLE;
    public static final String EMPTY_TEXT;
    public static final String DEFAULT_ICON;
    public static final Float DEFAULT_SCALE;
    /**
     * Registry walked in order by loadFromJson, applySettingsToStore and buildSettingsJson, so
     * those loops do nothing while it is empty; each entry's key must match a declared field name
     * of this class because setFieldValue finds the field by that name.
     */
    public static ArrayList<SettingEntry> settingEntries;
    /**
     * Keys found in the JSON of the most recent loadFromJson call, cleared at the start of each
     * load and queried by wasConfigured.
     */
    public static ArrayList<String> changedKeys;
    /**
     * Changed only through setLoaded; while true, isStationaryAllowed returns false.
     */
    private static boolean initialized;
    /**
     * markedInitialized, checkPassed and metaFound are the three flags checkPermissions needs
     * before it leaves stored settings alone; markedInitialized is set once verifyLicense obtains
     * a digest, and metaFound once a manifest key is read.
     */
    private static boolean markedInitialized;
    private static boolean checkPassed;
    /**
     * When true, checkPermissions reruns verifyLicense instead of testing the three flags.
     */
    private static boolean forceVerify;
    private static boolean metaFound;
    /**
     * Recorded by verifyLicense; reportSettingsFailure reads it to swap in fixed title and message
     * text.
     */
    private static boolean debuggableApp;
    /**
     * Set at the end of loadFromJson and reported by isRunning.
     */
    private static boolean loadedFromJson;
    public static final Float DEFAULT_STATIONARY_RADIUS;
    public static final Integer DEFAULT_STOP_TIMEOUT;
    public static final Float DEFAULT_DISTANCE_MULTIPLIER;
    public static final Integer DEFAULT_SAMPLE_COUNT;
    public static final Boolean DEFAULT_DISABLED;
    public static final Integer DEFAULT_OFFSET;
    public static final Integer DEFAULT_HEARTBEAT_INTERVAL_MS;
    public static final Integer DEFAULT_DELAY;
    public static final String NO_VALUE;
    public static Boolean verboseEnabled;
    public static Integer logLevel;
    public static Integer logMaxHistory;

    static {
        EMPTY_URL = "";
        EMPTY_TOKEN = "";
        DEFAULT_MODE_NAME = Application.decode("");
        EMPTY_TEMPLATE = "";
        EMPTY_CHANNEL = "";
        DEFAULT_TRACKING_MODE = Application.decode("");
        CONFIG_TAG = Application.decode("");
        DEFAULT_LOCK_KEY = Application.decode("");
        EMPTY_TITLE = "";
        EMPTY_TEXT = "";
        DEFAULT_ICON = Application.decode("");
        DEFAULT_SCALE = 100.0F;
        settingEntries = new ArrayList<>();
        changedKeys = new ArrayList<>();
        initialized = false;
        markedInitialized = false;
        checkPassed = false;
        forceVerify = false;
        metaFound = false;
        debuggableApp = false;
        loadedFromJson = false;
        DEFAULT_STATIONARY_RADIUS = 10.0F;
        DEFAULT_STOP_TIMEOUT = 60;
        DEFAULT_DISTANCE_MULTIPLIER = 1.0F;
        DEFAULT_SAMPLE_COUNT = 25;
        DEFAULT_DISABLED = false;
        DEFAULT_OFFSET = 0;
        DEFAULT_HEARTBEAT_INTERVAL_MS = 60000;
        DEFAULT_DELAY = DEFAULT_OFFSET;
        NO_VALUE = null;
        // Log settings start from the defaults above, so loadFromJson hands TSLog level 5 and
        // history 3 unless the loaded JSON overrides these fields.
        verboseEnabled = DEFAULT_DISABLED;
        logLevel = DEFAULT_LOG_LEVEL;
        logMaxHistory = DEFAULT_LOG_MAX_HISTORY;
    }

    private static boolean enableAutoRecording() {
        return autoRecording = true;
    }

    /**
     * Returning a primitive unboxes the Boolean field, so this and the other primitive-returning
     * getters throw NullPointerException if the field was never assigned.
     */
    private static boolean isAutoSyncEnabled() {
        return autoSyncEnabled;
    }

    private static long getStationaryDuration() {
        return stationaryDuration;
    }

    /**
     * An empty channel string counts as unset and yields null; the field itself must be non-null
     * because isEmpty is called on it.
     */
    private static String getNotificationChannel() {
        if (notificationChannel.isEmpty()) {
            return null;
        }
        return notificationChannel;
    }

    private static JSONObject getHeadersJson() {
        return headersJson;
    }

    private static String getSessionId() {
        return sessionId;
    }

    private static Integer getHttpTimeout() {
        return httpTimeout;
    }

    /**
     * Unlike the text and channel getters, the title is tested for null rather than emptiness and
     * replaced by a fixed fallback string.
     */
    private static String getNotificationTitle() {
        if (notificationTitle == null) {
            return Application.decode("");
        }
        return notificationTitle;
    }

    private static String getHttpUrl() {
        return httpUrl;
    }

    private static Integer getLogMaxDays() {
        return logMaxDays;
    }

    private static boolean isTrackingPaused() {
        return trackingPaused;
    }

    private static String getNotificationText() {
        if (notificationText.isEmpty()) {
            return null;
        }
        return notificationText;
    }

    private static Integer getStopTimeoutMinutes() {
        return stopTimeoutMinutes;
    }

    private static long getMotionTime() {
        return motionTime;
    }

    // Falls back to a default value when the stored one is not one of the two accepted values.
    private static String getModeName() {
        // The fallback is written back into the static field, so later reads return it and the
        // rejected value is kept only in the warning.
        if (!modeName.equalsIgnoreCase(Application.decode(""))
                && !modeName.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + modeName));
            modeName = Application.decode("");
        }
        return modeName;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getLogMaxHistory() {
        return logMaxHistory;
    }

    private static int getMaxRecords() {
        return maxRecords;
    }

    private static int getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static Integer getPriorityLevel() {
        return priorityLevel;
    }

    private static Integer getDistanceThreshold() {
        return distanceThreshold;
    }

    private static String getAuthToken() {
        return authToken;
    }

    private static String getUserAgent() {
        return userAgent;
    }

    private static String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    private static Integer getSyncThreshold() {
        return syncThreshold;
    }

    /**
     * A non-empty custom user agent takes precedence over userAgent; the custom field must be
     * non-null.
     */
    private static String getEffectiveUserAgent() {
        if (customUserAgent.isEmpty()) {
            return userAgent;
        }
        return customUserAgent;
    }

    // Scales the distance filter with the given speed, rounded to steps of 5.
    private static float calculateDistanceFilter(float speed) {
        float minimum = 0.0F;
        // Zero or negative speeds, or disabled elasticity, return the unscaled filter. Otherwise
        // the speed becomes a step count round(speed/5): speed 12 gives floor(2.4 + 0.5) = 2, so
        // with distanceFilter 10 and distanceMultiplier 1 the result is 10 + 10 * 1 * 2 = 30.
        if (!(speed <= 0.0F) && !isElasticityDisabled()) {
            // The trailing * 5.0 / 5.0 cancels, leaving the nearest whole number of 5-unit steps;
            // a speed of 2.4 gives floor(0.98) = 0 steps and returns the plain filter.
            float rounded = (float) (Math.floor(speed / 5.0 + 0.5) * 5.0 / 5.0);
            float multiplier = !(rounded < 0.0F) ? rounded : minimum;
            return distanceFilter + distanceFilter * distanceMultiplier * multiplier;
        }
        return distanceFilter;
    }

    private static long getLastLocationTime() {
        return lastLocationTime;
    }

    /**
     * True when the key appeared in the last loaded JSON, even if its value then failed to parse,
     * because loadFromJson records the key before parsing.
     */
    private static Boolean wasConfigured(String key) {
        return changedKeys.contains(key);
    }

    /**
     * Reads an entry's stored value by type code: 0 string, 1 int, 2 float, 3 boolean, 4 long, 5
     * JSON object and 6 JSON array, the last two stored as strings. A stored value of another type
     * makes SharedPreferences throw ClassCastException, which is caught so the entry default is
     * returned; unknown type codes return null.
     */
    private static Object readPreference(SettingEntry entry) {
        Object value;
        try {
            String stringValue = null;
            value = null;
            switch (entry.type) {
                case 0:
                    // The default is converted with toString, so a non-String default is accepted;
                    // a null default makes a missing key read as null.
                    if (entry.defaultValue != null) {
                        stringValue = entry.defaultValue.toString();
                    }
                    return preferences.getString(entry.key, stringValue);
                case 1:
                    return preferences.getInt(entry.key, (Integer) entry.defaultValue);
                case 2:
                    return preferences.getFloat(entry.key, (Float) entry.defaultValue);
                case 3:
                    return preferences.getBoolean(entry.key, (Boolean) entry.defaultValue);
                case 4:
                    return preferences.getLong(entry.key, (Long) entry.defaultValue);
                case 5:
                    // Malformed stored JSON is logged and replaced by an empty object rather than
                    // the default; the break then reaches the final return with that empty value.
                    try {
                        return new JSONObject(preferences.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        value = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        return new JSONArray(preferences.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        value = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
                default:
                    return value;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("")));
            value = entry.defaultValue;
        }
        return value;
    }

    // Passes the value (or the entry's default) through the entry's named transform method, if any.
    private static Object applyDefault(Object value, SettingEntry entry) {
        if (value == null) {
            value = entry.defaultValue;
        }
        String methodName = entry.transformMethod;
        if (methodName == null) {
            return value;
        }
        // The transform is looked up by name with one parameter matching the entry type (String,
        // Integer, Float or Long) and invoked as a static method, so the receiver argument is
        // ignored. Type codes 3, 5 and 6 have no lookup, so for them the entry default is returned
        // in place of the given value. A missing method or a throwing transform is logged and
        // yields null.
        try {
            int type = entry.type;
            Method method;
            if (type == 0) {
                method = LocationSettings.class.getDeclaredMethod(methodName, String.class);
            } else if (type == 1) {
                method = LocationSettings.class.getDeclaredMethod(methodName, Integer.class);
            } else if (type == 2) {
                method = LocationSettings.class.getDeclaredMethod(methodName, Float.class);
            } else if (type == 4) {
                method = LocationSettings.class.getDeclaredMethod(methodName, Long.class);
            } else {
                method = null;
            }
            return method != null ? method.invoke(LocationSettings.class, value) : entry.defaultValue;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a key the caller has already found in the JSON. Types 1 to 4 are re-read with the
     * typed getter, with doubles narrowed to float, and other types keep the raw JSON value. A
     * JSONException from a typed getter propagates to the caller, while NumberFormatException
     * falls back to the default with a warning.
     */
    private static Object parseJsonValue(JSONObject json, SettingEntry entry) throws JSONException {
        Object value = json.get(entry.key);
        Object minimum = null;
        // value.equals(null) is true for JSONObject.NULL, the marker org.json returns for a JSON
        // null, so an explicit null yields the default.
        if (value.equals(null)) {
            return entry.defaultValue;
        }
        try {
            int type = entry.type;
            if (type == 1) {
                value = json.getInt(entry.key);
            } else if (type == 2) {
                value = (float) json.getDouble(entry.key);
            } else if (type == 3) {
                value = json.getBoolean(entry.key);
            } else if (type == 4) {
                value = json.getLong(entry.key);
            }
        } catch (NumberFormatException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + entry.key + Application.decode("") + value
                    + Application.decode("")
                    + entry.defaultValue + Application.decode("")));
            return entry.defaultValue;
        }
        // Values below a declared minimum are raised to it with a warning; an int entry with
        // minimum 0 and input -5 returns 0. Only types 1, 2 and 4 are compared, so a minimum on
        // any other type has no effect, and minValue must have the entry's boxed type or the cast
        // throws.
        if (entry.minValue == null) {
            return value;
        }
        int type = entry.type;
        boolean belowMinimum;
        if (type == 1) {
            belowMinimum = (Integer) value < (Integer) entry.minValue;
        } else if (type == 2) {
            belowMinimum = (Float) value < (Float) entry.minValue;
        } else {
            belowMinimum = type == 4 && (Long) value < (Long) entry.minValue;
        }
        if (belowMinimum) {
            minimum = entry.minValue;
        }
        if (minimum != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + entry.key + Application.decode("") + value + Application.decode("") + minimum));
            value = minimum;
        }
        return value;
    }

    /**
     * The field is updated immediately, while apply writes the preference asynchronously, so right
     * after the call the field is the value to read.
     */
    private static void setStationaryDuration(long duration) {
        stationaryDuration = duration;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Application.decode(""), stationaryDuration);
        editor.apply();
    }

    /**
     * The field is assigned before putBoolean unboxes the argument, so a null argument throws
     * after the in-memory value has already changed.
     */
    private static void setTrackingPaused(Boolean paused) {
        SharedPreferences.Editor editor = preferences.edit();
        trackingPaused = paused;
        editor.putBoolean(Application.decode(""), paused);
        editor.apply();
    }

    private static void setStationaryRadius(Float radius) {
        stationaryRadius = radius;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(Application.decode(""), stationaryRadius);
        editor.apply();
    }

    /**
     * Unlike the setters that use an editor, this one, setDistanceFilter and setLicenseKey change
     * only memory, so their values are not written to preferences.
     */
    private static void setStopTimeout(Integer timeout) {
        stopTimeout = timeout;
    }

    /**
     * Writes into the caller's editor by type code without committing; the caller applies it.
     * Types 1 to 4 unbox the value, so it must be non-null; JSON types 5 and 6 are stored as their
     * string form, which readPreference parses back.
     */
    private static void writePreference(Object value, SettingEntry entry, SharedPreferences.Editor editor) {
        switch (entry.type) {
            case 0:
                editor.putString(entry.key, value != null ? value.toString() : null);
                break;
            case 1:
                editor.putInt(entry.key, (Integer) value);
                break;
            case 2:
                editor.putFloat(entry.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(entry.key, (Boolean) value);
                break;
            case 4:
                editor.putLong(entry.key, (Long) value);
                break;
            case 5:
            case 6:
                editor.putString(entry.key, value.toString());
                break;
            default:
                break;
        }
    }

    /**
     * On a debuggable app both texts are replaced with fixed strings first. The result is rendered
     * as a header plus a boxed row and logged at info level. The same title and message are posted
     * as a SettingsFailureEvent on the default EventBus, so subscribers see what was logged.
     */
    private static void reportSettingsFailure(String title, String message) {
        if (debuggableApp) {
            title = Application.decode("");
            message = Application.decode("");
        }
        String text = new StringBuffer().append(TSLog.header(title)).append(TSLog.boxRow(message)).toString();
        Log.i(Application.decode(""), text);
        EventBus.getDefault().post(new SettingsFailureEvent(title, message));
    }

    /**
     * Applies a configuration JSON entry by entry: only registered keys not marked jsonIgnored and
     * present in the object are used, so extra JSON keys are ignored. The static field receives
     * the transformed value, while preferences receive the parsed value before the transform.
     */
    private static void loadFromJson(JSONObject json) {
        changedKeys.clear();
        SharedPreferences.Editor editor = preferences.edit();

        for (int i = 0; i < settingEntries.size(); ++i) {
            SettingEntry entry = settingEntries.get(i);
            if (entry.jsonIgnored) {
                continue;
            }
            if (json.has(entry.key)) {
                try {
                    changedKeys.add(entry.key);
                    Object value = parseJsonValue(json, entry);
                    setFieldValue(applyDefault(value, entry), entry);
                    writePreference(value, entry, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // TSLog is updated after the loop so values just loaded take effect. The editor is applied
        // once for all keys, and loadedFromJson is set even when some entries threw during
        // parsing.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getLogMaxHistory());
        editor.apply();
        loadedFromJson = true;
    }

    private static void setLoaded(boolean loaded) {
        initialized = loaded;
    }

    /**
     * Initialization consists only of the license check, so the result is true only on a digest
     * match.
     */
    private static boolean initialize(Context context) {
        return verifyLicense(context);
    }

    private static String getNotificationIcon() {
        return notificationIcon;
    }

    /**
     * Maps an accuracy setting to a LocationRequest priority: -2, -1 and 0 give high accuracy, 10
     * balanced, 100 low power, and 1000 and 3000 no power; any other value, e.g. 50, falls to the
     * final branch and gets balanced power. The argument is unboxed, so null throws.
     */
    private static Integer toLocationPriority(Integer accuracy) {
        int accuracyValue = accuracy;
        int priority;
        if (accuracyValue == -2 || accuracyValue == -1 || accuracyValue == 0) {
            priority = LocationRequest.getPRIORITY_HIGH_ACCURACY();
        } else if (accuracyValue == 10) {
            priority = LocationRequest.getPRIORITY_BALANCED_POWER_ACCURACY();
        } else if (accuracyValue == 100) {
            priority = LocationRequest.getPRIORITY_LOW_POWER();
        } else if (accuracyValue == 1000 || accuracyValue == 3000) {
            priority = LocationRequest.getPRIORITY_NO_POWER();
        } else {
            priority = LocationRequest.getPRIORITY_BALANCED_POWER_ACCURACY();
        }
        return priority;
    }

    private static void setDistanceFilter(float filter) {
        distanceFilter = filter;
    }

    /**
     * With forceVerify set, the license check reruns and reports its own failures. Otherwise a
     * non-debuggable app missing any of the three success flags has every entry not kept by
     * keepExisting reset to its default through applySettingsToStore; debuggable apps keep their
     * settings.
     */
    private static void checkPermissions(Context context) {
        if (forceVerify) {
            verifyLicense(context);
        } else if (!isDebuggable(context) && (!markedInitialized || !checkPassed || !metaFound)) {
            applySettingsToStore();
        }
    }

    /**
     * Field.set ignores its first argument for a static field. An unknown name or inaccessible
     * field is logged and the value dropped; a value of the wrong type throws
     * IllegalArgumentException, which is not caught here.
     */
    private static void setFieldValue(Object value, SettingEntry entry) {
        try {
            Field field = LocationSettings.class.getDeclaredField(entry.key);
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
        }
    }

    private static void setTrackingMode(String mode) {
        trackingMode = mode;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Application.decode(""), trackingMode);
        editor.apply();
    }

    /**
     * The parameter shadows the field, hence the class-qualified assignment.
     */
    private static void setStopOnTerminate(boolean stopOnTerminate) {
        LocationSettings.stopOnTerminate = stopOnTerminate;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.decode(""), stopOnTerminate);
        editor.apply();
    }

    private static boolean isBatchEnabled() {
        return batchEnabled;
    }

    private static String getNotificationLargeIcon() {
        return notificationLargeIcon;
    }

    /**
     * Each recognised value -2, -1, 0, 1 or 2 is replaced by the same number, and any other value
     * is returned unchanged, so the result equals the input for every input; 5 skips every branch
     * and returns 5. Null is unboxed first and throws.
     */
    private static Integer normalizeLevel(Integer level) {
        int levelValue = level;
        int normalized = -2;
        if (levelValue != -2) {
            normalized = -1;
            if (levelValue != -1) {
                if (levelValue == 0) {
                    level = 0;
                    return level;
                }
                normalized = 1;
                if (levelValue != 1) {
                    normalized = 2;
                    if (levelValue != 2) {
                        return level;
                    }
                }
            }
        }
        level = normalized;
        return level;
    }

    /**
     * Reads the license key from the application's manifest meta-data. metaFound is set only when
     * a non-null key is found; an unknown package name returns null without touching it.
     */
    private static String readPackageMetaKey(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String key = appInfo.metaData.getString(Application.decode(""));
            if (key == null) return null;
            metaFound = true;
            return key;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void setLicenseKey(String key) {
        licenseKey = key;
    }

    private static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.decode(""), enabled);
        editor.apply();
    }

    /**
     * Stationary mode needs the flag set and requires that setLoaded has not marked the class as
     * initialized.
     */
    private static boolean isStationaryAllowed() {
        return stationaryEnabled && !initialized;
    }

    private static Float getStationaryRadius() {
        return stationaryRadius;
    }

    private static Integer getFastestInterval() {
        return fastestInterval;
    }

    /**
     * Turns a text list of activity names into DetectedActivity codes: characters matching the
     * first pattern are removed, the rest is split on the second, and each token is matched
     * case-insensitively against five names. Unrecognised tokens are logged and skipped; repeated
     * names give repeated codes, so the input's order and duplicates are kept.
     */
    private static ArrayList<Integer> parseActivityTypes(String input) {
        input = input.replaceAll(Application.decode(""), "");

        ArrayList<Integer> types = new ArrayList<>();
        List<String> tokens = Arrays.asList(input.split(Application.decode("")));

        for (String token : tokens) {
            int type;
            if (token.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.getIN_VEHICLE();
            } else if (token.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.getON_BICYCLE();
            } else if (token.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.getON_FOOT();
            } else if (token.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.getRUNNING();
            } else if (token.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.getWALKING();
            } else {
                TSLog.logger.warn(TSLog.error(Application.decode("") + token));
                continue;
            }
            types.add(type);
        }
        return types;
    }

    // Reads the flag constant reflectively from ApplicationInfo and tests it against the app's flags.
    private static boolean isDebuggable(Context context) {
        String pkgName = context.getPackageName();
        try {
            int flags;
            int flagMask;
            // The flag constant is read by field name as a static int, so getInt ignores its
            // receiver argument. Any lookup failure, reflective or an unknown package, is treated
            // as not debuggable, so verifyLicense and checkPermissions then take their non-debug
            // paths.
            try {
                Class<?> group = ApplicationInfo.class;
                Field field;
                field = group.getDeclaredField(Application.decode(""));
                PackageManager pManager = context.getPackageManager();
                ApplicationInfo appInfo = pManager.getApplicationInfo(pkgName, 0);
                flags = appInfo.flags;
                flagMask = field.getInt(field);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
            return (flags & flagMask) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static JSONObject getExtrasJson() {
        return extrasJson;
    }

    private static boolean isForegroundService() {
        return foregroundService;
    }

    /**
     * The result comes entirely from SignatureVerifier.isValid for the given context.
     */
    public static boolean isTracking(Context context) {
        return SignatureVerifier.isValid(context);
    }

    /**
     * Requires the headless flag and a priority other than 0; both fields are unboxed, so they
     * must be set.
     */
    private static boolean isHeadless() {
        return headlessEnabled && priorityLevel != 0;
    }

    private static Integer getMaxBatchSize() {
        return maxBatchSize;
    }

    /**
     * All verification work is delegated to SignatureVerifier.verify.
     */
    public static void startTracking(Context context) {
        SignatureVerifier.verify(context);
    }

    private static JSONArray getSchedule() {
        return schedule;
    }

    private static String getSessionName() {
        return sessionName;
    }

    // Compares a digest of the package name with the key from the manifest meta-data.
    private static boolean verifyLicense(Context context) {
        // Recorded before anything else because reportSettingsFailure reads it when building the
        // failure text.
        debuggableApp = isDebuggable(context);
        String packageName = context.getPackageName();
        String expectedKey = readPackageMetaKey(context);
        String title;
        // Without a meta-data key, both the title and the package name passed to the failure
        // report are replaced with fixed strings.
        if (expectedKey == null) {
            title = Application.decode("");
            packageName = Application.decode("");
        } else {
            // The labelled block lets a failed algorithm lookup break straight to the failure
            // title without marking initialization. markInitialized runs once a digest object
            // exists and before the comparison, so a mismatch still leaves markedInitialized true.
            verification:
            {
                MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance(Application.decode(""));
                } catch (Exception e) {
                    break verification;
                }
                markInitialized();
                try {
                    // The package name plus two fixed suffixes is encoded with a named charset and
                    // hashed. The digest, read as a non-negative BigInteger, is formatted with a
                    // pattern built around hash.length * 2 (64 for a 32-byte digest) and compared
                    // case-insensitively with the meta-data key. Any exception here is logged and
                    // counts as a mismatch.
                    byte[] hash = digest.digest((packageName + Application.decode("")
                            + Application.decode(""))
                            .getBytes(Application.decode("")));
                    if (String.format(Application.decode("") + hash.length * 2 + Application.decode(""),
                            new BigInteger(1, hash)).equalsIgnoreCase(expectedKey)) {
                        return true;
                    }
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            // A mismatch and a failed algorithm lookup both arrive here and share one failure
            // title.
            title = Application.decode("");
        }
        reportSettingsFailure(title, packageName);
        return false;
    }

    private static boolean isDebugEnabled() {
        return debugEnabled;
    }

    private static boolean isVerboseEnabled() {
        return verboseEnabled;
    }

    private static boolean isStartOnBoot() {
        return startOnBoot;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * Collects every registered entry that has a stored value; unset keys are left out rather than
     * filled with defaults. Floats become Doubles parsed from their string form, so 0.1f is kept
     * as the double 0.1 rather than its widened 0.10000000149011612. A put failure is logged and
     * that key omitted.
     */
    private static JSONObject buildSettingsJson() {
        JSONObject result = new JSONObject();
        for (int i = 0; i < settingEntries.size(); ++i) {
            SettingEntry entry = settingEntries.get(i);
            if (!preferences.contains(entry.key)) continue;

            Object value = readPreference(entry);
            if (entry.type == 2) {
                value = Double.valueOf(value.toString());
            }

            try {
                result.put(entry.key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.decode("") + entry.key + Application.decode("")), e);
            }
        }
        return result;
    }

    private static Integer getRecognitionInterval() {
        return recognitionInterval;
    }

    private static Integer getStopTimeout() {
        return stopTimeout;
    }

    private static float getAccuracyThreshold() {
        return accuracyThreshold;
    }

    private static Integer getMaxDaysToPersist() {
        return maxDaysToPersist;
    }

    private static boolean isInitialized() {
        return initialized;
    }

    private static boolean isStopDetectionEnabled() {
        return stopDetectionEnabled;
    }

    private static boolean isElasticityDisabled() {
        return elasticityDisabled;
    }

    private static boolean isForceTracking() {
        return forceTracking;
    }

    private static boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    private static long getLastMotionTime() {
        return lastMotionTime;
    }

    private static float getDistanceFilter() {
        return distanceFilter;
    }

    private static String getTrackingMode() {
        return trackingMode;
    }

    private static float getDistanceMultiplier() {
        return distanceMultiplier;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean isWifiEnabled() {
        return wifiEnabled;
    }

    private static String getLicenseKey() {
        return licenseKey;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    private static void clearPending() {
    }

    private static JSONObject getParamsJson() {
        return paramsJson;
    }

    /**
     * Becomes true at the end of loadFromJson, whether or not every entry parsed.
     */
    public static boolean isRunning() {
        return loadedFromJson;
    }

    private static long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Compares case-insensitively with a fixed mode name; trackingMode must be non-null.
     */
    private static boolean isDefaultTrackingMode() {
        return trackingMode.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean isGeofenceEnabled() {
        return geofenceEnabled;
    }

    /**
     * Dumps the stored settings, indented two spaces, between a header and a closing string at
     * info level. A serialisation error leaves only the header and closing text in the output.
     */
    private static void logSettings() {
        StringBuffer buffer = new StringBuffer(4096);
        buffer.append(TSLog.header(Application.decode("")));
        try {
            JSONObject settings = buildSettingsJson();
            buffer.append(settings.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        buffer.append(Application.decode(""));

        TSLog.logger.info(buffer.toString());
    }

    private static boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    /**
     * Resets registered settings to their defaults, both in the static fields (after the
     * transform) and in preferences. An entry is skipped only when it is flagged keepExisting and
     * already has a stored value; every other entry is overwritten even if stored.
     */
    private static void applySettingsToStore() {
        SharedPreferences.Editor editor = preferences.edit();

        for (int i = 0; i < settingEntries.size(); ++i) {
            SettingEntry entry = settingEntries.get(i);
            if (preferences.contains(entry.key) && entry.keepExisting) continue;

            setFieldValue(applyDefault(entry.defaultValue, entry), entry);
            writePreference(entry.defaultValue, entry, editor);
        }
        editor.apply();
    }

    private static boolean isBatchSyncEnabled() {
        return batchSyncEnabled;
    }

    private static void markInitialized() {
        markedInitialized = true;
    }

    private static boolean isActivityRecognitionEnabled() {
        return activityRecognitionEnabled;
    }

    private static boolean isSyncEnabled() {
        return syncEnabled;
    }

    private static boolean isPersistEnabled() {
        return persistEnabled;
    }
}
