/*
 * Works out whether the host app passes a check: a hash kept in the app's manifest meta-data must
 * match a digest built from a name and the package name, and a debuggable build also passes. The
 * class is a lazily created singleton. handleEvent stores a plugin name for an event in TSConfig
 * and then calls detect, which reads that value back, picks the name to verify, and falls back to
 * the debuggable flag. processConfig separately maps JSON integer values to class names and runs
 * them by reflection. The results are cached in instance fields.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugDetector {
    
    private static DebugDetector instance;
    
    static private final String keyPrefix = Application.decode("");
    static private final String keySuffix = Application.decode("");
    static private final String emptyValue = Application.decode("");

    public static final int PLUGIN_EVENT = 1;
    
    /**
     * Maps the event codes read by processConfig to the class names passed to runPlugin;
     * PLUGIN_EVENT is the only entry.
     */
    private static final Map<Integer,String> pluginClassNames = new HashMap<>();
    static {
        pluginClassNames.put(PLUGIN_EVENT, Application.decode(""));
    }
    
    /**
     * Final package-name segments that verifyPlugin may drop before a second hash attempt.
     */
    static private final List<String> ignoredSegments = Arrays.asList(Application.decode(""),Application.decode(""),
        Application.decode(""),Application.decode(""), Application.decode(""), Application.decode(""),
        Application.decode(""));
    
    /**
     * Only a true value short-circuits detect; while it stays false, every detect call checks
     * again.
     */
    private Boolean detected = false;

    /**
     * Null until isDebuggable first runs, then holds that answer for the life of the instance.
     */
    private Boolean debuggable = null;
    
    /**
     * Unsynchronized fast path; createInstance checks again under the class lock, so concurrent
     * first calls end up sharing one instance.
     */
    public static DebugDetector getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }
    
    private static synchronized DebugDetector createInstance() {
        if (instance == null) {
            instance = new DebugDetector();
        }
        return instance;
    }

    /**
    * Get STRING meta-data value from Application config
    * @return the value, or null if it is absent or the package cannot be found
    */
    private String getMetaData(Context context, String key) {
        try {
            // Returns only String values, because Bundle.getString gives null when the key holds
            // another type.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData == null) {
                return null;
            }
            String value = metaData.getString(key);
            if (value == null) {
                return null;
            }
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The delimiter goes only between elements: join(["a","b","c"], "-") gives "a-b-c", one
     * element comes back unchanged, and an empty list gives "".
     */
    private static String join(List<String> strings, String delimiter) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String str : strings) {
            if (first) {
                first = false;
            } else {
                builder.append(delimiter);
            }
            builder.append(str);
        }
        return builder.toString();
    }

    private void logError(String key, String s) {
        TSLog.logger.error(TSLog.error(key + Application.decode("") + s));
    }
    
    private boolean verifyHash(String packageName, String name, String hash) {
        // Validate hash.
        MessageDigest digest;
        try {
            // If the digest algorithm cannot be obtained, the name and package are logged and the
            // check fails.
            digest = MessageDigest.getInstance(Application.decode(""));
        } catch (Exception e) {
            logError(Application.decode("") + name, packageName);
            return false;
        }

        try {
            String key = name + Application.decode("") + packageName + Application.decode("") + Application.decode("");

            byte[] bytes = digest.digest(key.getBytes(Application.decode("")));
            // The width is two characters per digest byte, so a 32-byte digest pads to 64 and
            // leading zero bytes are kept.
            String formatString = Application.decode("") + (bytes.length * 2) + Application.decode("");
            // BigInteger(1, bytes) reads the bytes as a non-negative number, so a set high bit
            // cannot add a minus sign.
            String keyDigest = String.format(formatString, new BigInteger(1, bytes));
            // The comparison ignores case, so the stored hash may be written in either letter
            // case.
            if (keyDigest.equalsIgnoreCase(hash)) {
                return true;
            }
        } catch(Exception e) {
            TSLog.logger.error(TSLog.error(Application.decode("")));
        }

        return false;
    }
    
    private void runPlugin(Context context, String pluginClassName)
    {
        Class<?> pluginClass;
        Object plugin;
        // The object returned by the Context-taking factory is the receiver for the no-argument
        // method. Every failure is logged through Log.e and swallowed, so callers never see an
        // exception.
        try {
            pluginClass = Class.forName(pluginClassName);
            Method factoryMethod = pluginClass.getMethod(Application.decode(""), Context.class);
            Method runMethod = pluginClass.getMethod(Application.decode(""));
            plugin = factoryMethod.invoke(pluginClass, context);
            runMethod.invoke(plugin);
        }
        catch(ClassNotFoundException e) {
            Log.e(Application.decode(""), e.toString());
        }
        catch(NoSuchMethodException e) {
            Log.e(Application.decode(""), e.toString());
        }
        catch(IllegalAccessException e) {
            Log.e(Application.decode(""), e.toString());
        }
        catch(InvocationTargetException e) {
            Log.e(Application.decode(""), e.toString());
        }
        catch(Exception e) {
            Log.e(Application.decode(""), e.toString());
        }
    }

    private boolean isDebuggable(Context context) {
        // A false result is cached too, including one caused by a lookup failure.
        if (debuggable != null) {
            return debuggable;
        }
        String packageName = context.getPackageName();
        boolean isDebuggable = false;
        try {
            Field field = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            int value = field.getInt(field);
            // The flag constant is read from ApplicationInfo by reflection and then tested against
            // the app's flags bitmask.
            isDebuggable = (applicationInfo.flags & value) != 0;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        this.debuggable = isDebuggable;
        return isDebuggable;
    }

    private boolean verifyPlugin(Context context, String name)
    {
        String packageName = context.getPackageName();
        // The meta-data key is the name itself; the stored value is the expected hash.
        String hash = getMetaData(context, name);
        if (hash == null) {
            logError(Application.decode("") +name, Application.decode("") + name + Application.decode(""));
            return false;
        }

        try {
            // First tries the full package name. If the last segment is in ignoredSegments, it
            // drops that segment and tries once more. For segments [x, y, z] with z listed, the
            // retry uses x and y joined.
            if (verifyHash(packageName, name, hash)) {
                return true;
            }
            String[] segments = packageName.split(Application.decode(""));
            String lastSegment = segments[segments.length-1];
            if (ignoredSegments.contains(lastSegment)) {
                segments = Arrays.copyOf(segments, segments.length-1);
                packageName = join(Arrays.asList(segments), Application.decode(""));
                if (verifyHash(packageName, name, hash)) {
                    return true;
                }
            }
        } catch(Exception e) {
            TSLog.logger.error(TSLog.error(Application.decode("")));
        }
        // When the segment was stripped, packageName now holds the shortened name, so that is what
        // gets logged.
        logError(Application.decode("")+name, packageName);
        return false;
    }
    
    /**
     * Handles a plugin event. Only event #1 is recognised.
     */
    public void handleEvent(Context context, int event) {
        switch(event) {
            case PLUGIN_EVENT:
                // Persist the plugin for this event, then run detection.
                TSConfig.getInstance(context).setPluginForEvent(event, Application.decode(""));
                // The return value is discarded here; later detect calls return at once if this
                // one succeeded.
                detect(context);
                break;
        }
    }    
    
    public void processConfig(Context context, JSONObject config) {
        Iterator<?> keys = config.keys();
        while (keys.hasNext()) {
            // Keys serve only to fetch values; a value that is not an integer is logged at debug
            // level and skipped.
            String key = (String)keys.next();
            try {
                Integer value = config.getInt(key);
                String pluginClass = pluginClassNames.get(value);
                runPlugin(context, pluginClass);
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }
    
    public boolean detect(Context context) {
        if (detected) return detected;
        
        // Reads the value handleEvent stored; zero or less skips meta-data verification entirely.
        int event = TSConfig.getInstance(context).getPluginForEvent(Application.decode(""));
        if (event > 0) {
            String className = null;
            switch(event) {
                case PLUGIN_EVENT:
                    className = Application.decode("");
                    break;
            }
            if (className != null) {
                // A value other than PLUGIN_EVENT leaves className null, so only the debuggable
                // fallback can set detected.
                detected = verifyPlugin(context, className);
            }
        }
        // A debuggable build counts as detected even with no meta-data hash, and this result is
        // cached like a verified one.
        if ((detected == false) && isDebuggable(context)) {
            detected = true;
        }
        return detected;
    }
}
