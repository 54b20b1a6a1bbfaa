/*
 * Decides whether the host app may run by comparing a value stored in the manifest meta-data with
 * a hex digest built from a salt and the package name. The salt depends on
 * GlobalEnvSetting.isHms() and on which probed classes can be loaded. isValid drives the work:
 * resolveVerification reads the meta-data, tries the full package name, then tries the name with a
 * listed last segment removed. Results are cached in static flags shared by all callers. Failures
 * are logged and also posted to the main thread as an ErrorNotifier. Debuggable builds always
 * pass.
 */
package com.dorbefen.locationmanager.verification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.utils.GlobalEnvSetting;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class SignatureVerifier {

    // Decoded at class load; not referenced by the methods below
    private static final String unusedText1 = Application.decode("");
    private static final String unusedText2 = Application.decode("");
    private static final String unusedText3 = Application.decode("");
    private static final String unusedText4 = Application.decode("");
    private static final String unusedText5 = Application.decode("");
    private static final String unusedText6 = Application.decode("");
    private static final String unusedText7 = Application.decode("");
    private static final String unusedText8 = Application.decode("");
    private static final String unusedText9 = Application.decode("");
    private static final String unusedText10 = Application.decode("");
    private static final String unusedText11 = Application.decode("");
    private static final String unusedText12 = Application.decode("");
    private static final String unusedText13 = Application.decode("");
    private static final String unusedText14 = Application.decode("");
    private static final String unusedText15 = Application.decode("");
    private static final String unusedText16 = Application.decode("");
    private static final String unusedText17 = Application.decode("");
    private static final String unusedText18 = Application.decode("");
    private static final String unusedText19 = Application.decode("");
    private static final String unusedText20 = Application.decode("");
    private static final String unusedText21 = Application.decode("");
    private static final String unusedText22 = Application.decode("");
    private static final String unusedText23 = Application.decode("");

    // Build variant suffixes that may be appended to the package name
    private static final List<String> knownSuffixes = Arrays.asList(
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode("")
    );

    /**
     * Created on first use by getHandler and kept for the process.
     */
    private static Handler mainHandler;
    /**
     * Set by markChecked before the comparisons run, then cleared again after a failure unless the
     * app is debuggable, so a non-debuggable app repeats the full check on every isValid call
     * until one succeeds.
     */
    private static boolean checkDone = false;
    /**
     * Set only by readMetaDataValue when it finds a non-null value, and never cleared.
     */
    private static boolean metaDataFound = false;
    private static boolean verified = false;

    // ==== Public API ====

    public static void verify(Context context) {
        // The boolean is discarded; the call is made for its caching and error reporting.
        isValid(context);
    }

    public static boolean isValid(Context context) {
        if (!checkDone) {
            verified = resolveVerification(context);
        }
        // Example: a non-debuggable app with a matching value gives checkDone, verified and
        // metaDataFound all true, so it returns true. A later call skips resolveVerification and
        // reuses the cached flags.
        return isDebuggable(context) || (checkDone && verified && metaDataFound);
    }

    public static String getPlatform() {
        // Probes run in the same order as the salt chain in resolveVerification, but without the
        // isHms check. The first detector that matches picks the literal, and the last literal is
        // the fallback.
        return Application.decode(
                hasTertiaryPlatform() ? "" :
                        hasPrimaryPlatform() ? "" :
                                hasSecondaryPlatform() ? "" :
                                        hasQuinaryPlatform() ? "" :
                                                hasQuaternaryPlatform() ? "" :
                                                        ""
        );
    }

    // ==== Core Verification Logic ====

    private static boolean resolveVerification(Context context) {
        String salt;
        int logCode;

        // Salt selection by host platform
        if (GlobalEnvSetting.isHms()) {
            salt = Application.decode(""); logCode = 4;
        } else if (hasTertiaryPlatform()) {
            salt = Application.decode(""); logCode = 3;
        } else if (hasPrimaryPlatform()) {
            salt = Application.decode(""); logCode = 4;
        } else if (hasSecondaryPlatform()) {
            salt = Application.decode(""); logCode = 1;
        } else if (hasQuinaryPlatform()) {
            salt = Application.decode(""); logCode = 2;
        } else if (hasQuaternaryPlatform()){
            salt = Application.decode(""); logCode = -1;
        } else {
            salt = Application.decode(""); logCode = -2;
        }

        TSLog.logger.debug(Application.decode("") + logCode);

        Context ctx = context;
        String packageName = ctx.getPackageName();
        String storedHash = readMetaDataValue(ctx);
        boolean debuggable = isDebuggable(ctx);

        // Runs before the lookups are judged, so a success leaves checkDone true and later calls
        // read the cached result.
        markChecked();

        if (storedHash == null) {
            // The label depends only on isHms, not on which salt branch was taken.
            String platform = Application.decode(GlobalEnvSetting.isHms() ? "" : "");
            String warning = Application.decode("")
                    .replace(Application.decode(""), platform);
            logError(ctx, Application.decode(""), warning);
            if (!debuggable) checkDone = false;
            return false;
        }

        try {
            // Try full package name
            if (matchesHash(packageName, salt, storedHash)) {
                return true;
            }

            // Try with known build variant suffixes stripped
            String[] parts = packageName.split(Application.decode(""));
            String lastSegment = parts[parts.length - 1];
            if (knownSuffixes.contains(lastSegment)) {
                String strippedName = join(
                        Arrays.asList(Arrays.copyOf(parts, parts.length - 1)),
                        Application.decode("")
                );
                if (matchesHash(strippedName, salt, storedHash)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception here is only logged, and control falls through to the failure report
            // below.
            Log.e(Application.decode(""),
                    TSLog.error(Application.decode("") + e.getMessage()));
        }

        // All attempts failed, report error
        String errorMsg = Application.decode("") + storedHash;
        logError(ctx, Application.decode(""), errorMsg);
        if (!debuggable) checkDone = false;
        return false;
    }

    // ==== Hash Matching ====

    private static boolean matchesHash(String packageName, String salt, String expectedHex) {
        // The digest input is the salt, a separator, the package name, a separator and a trailing
        // literal, in that order. Changing any part changes every expected value.
        String input = salt + Application.decode("") +
                packageName + Application.decode("") +
                Application.decode("");

        byte[] hash = hashViaReflection(input);
        if (hash != null) {
            // Signum 1 reads the bytes as an unsigned magnitude, so a digest whose first byte is
            // 0x80 or above still gives a positive number.
            BigInteger bigInt = new BigInteger(1, hash);
            // The number placed in the format string is twice the digest length, for example 64
            // for a 32-byte digest, one hex digit per nibble.
            String hex = String.format(
                    Application.decode("") + (hash.length * 2) + Application.decode(""),
                    bigInt
            );
            // The comparison ignores case, so the stored value may use upper- or lower-case hex.
            return hex.equalsIgnoreCase(expectedHex);
        }
        return false;
    }

    private static byte[] hashViaReflection(String input) {
        try {
            // The class, both methods, the factory argument and the charset are all looked up by
            // decoded names.
            Class<?> digestClass = Class.forName(Application.decode(""));

            Class<?>[] getInstanceParams = { String.class };
            Method getInstanceMethod = digestClass.getMethod(
                    Application.decode(""), getInstanceParams);

            Class<?>[] digestParams = { byte[].class };
            Method digestMethod = digestClass.getMethod(
                    Application.decode(""), digestParams);

            Object digestInstance = getInstanceMethod.invoke(digestClass,
                    Application.decode(""));

            return (byte[]) digestMethod.invoke(digestInstance,
                    new Object[]{ input.getBytes(Application.decode("")) });

        } catch (ClassNotFoundException e) {
            // Every failure path logs and falls through to return null, which matchesHash treats
            // as a mismatch.
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        return null;
    }

    // ==== Host Platform Detection ====

    private static boolean hasPrimaryPlatform() {
        return classExists(Application.decode(""));
    }

    private static boolean hasSecondaryPlatform() {
        return classExists(Application.decode("")) ||
                classExists(Application.decode(""));
    }

    private static boolean hasQuinaryPlatform() {
        return classExists(Application.decode("")) ||
                classExists(Application.decode(""));
    }

    private static boolean hasQuaternaryPlatform() {
        return classExists(Application.decode(""))
                ;
    }
    /**
     * Each detector returns true when any of its named classes loads.
     */
    private static boolean hasTertiaryPlatform() {
        return classExists(Application.decode("")) ||
                classExists(Application.decode(""));
    }


    private static boolean classExists(String className) {
        try {
            // The single-argument Class.forName also initializes the class. Only
            // ClassNotFoundException is caught, so linkage errors reach the caller.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    // ==== Manifest Meta-Data Reading ====

    private static String readMetaDataValue(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // Without GET_META_DATA, appInfo.metaData is not filled in and the method would return
            // null.
            ApplicationInfo appInfo = pm.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle metaData = appInfo.metaData;
            if (metaData == null) return null;

            String key = null;
            String result = null;

            // Under isGms the first key found of the two is used. When neither isGms nor isHms is
            // true, key stays null and the result is null.
            if (GlobalEnvSetting.isGms()) {
                if (metaData.containsKey(Application.decode(""))) {
                    key = Application.decode("");
                } else if (metaData.containsKey(Application.decode(""))) {
                    key = Application.decode("");
                }
            } else if (GlobalEnvSetting.isHms()) {
                if (metaData.containsKey(Application.decode(""))) {
                    key = Application.decode("");
                }
            }

            if (key != null) {
                // Bundle.getString returns null when the value is not a String, which is handled
                // the same as a missing key.
                result = metaData.getString(key);
            }

            if (result == null) return null;

            // This side effect is the only place the flag that isValid also requires gets set.
            metaDataFound = true;
            return result; // return raw value for hashing

        } catch (PackageManager.NameNotFoundException e) {
            logError(context, Application.decode(""), e.getMessage());
            return null;
        }
    }

    // ==== Utilities ====

    private static String join(List<String> list, String delimiter) {
        // The delimiter goes only between items. For example, a and b with a dot give a.b, and an
        // empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String item : list) {
            if (first) {
                first = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(packageName, 0);
            try {
                // The mask is read by reflection from an ApplicationInfo field looked up by a
                // decoded name.
                Field flagField = ApplicationInfo.class
                        .getDeclaredField(Application.decode(""));
                flagField.getInt(flagField); // result unused
                int currentFlags = appInfo.flags;
                int debugFlag = flagField.getInt(flagField);
                // Example: flags 0b0110 with mask 0b0010 gives a non-zero result, so the method
                // returns true.
                if ((currentFlags & debugFlag) != 0) return true;
            } catch (NoSuchFieldException noSuchFieldException) {
                // A failed field lookup is logged and the method returns false.
                TSLog.logger.error(TSLog.error(noSuchFieldException.getMessage()));
            } catch (IllegalAccessException illegalAccessException) {
                TSLog.logger.error(TSLog.error(illegalAccessException.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    private static void markChecked() {
        checkDone = true;
    }

    private static void logError(Context context, String header, String message) {
        StringBuffer sb = new StringBuffer();
        String packageName = context.getPackageName();

        // The header is followed by the package name, so the report shows which app failed.
        sb.append(TSLog.header(header + Application.decode("") + packageName));
        sb.append(TSLog.boxRow(message));
        // The extra row appears only in debuggable builds; this repeats the package lookup.
        if (isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }
        sb.append(Application.decode(""));

        Log.e(Application.decode(""), sb.toString());
        // Posting to the main looper runs the notifier on the UI thread even when the check ran on
        // a background thread.
        getHandler().post(new ErrorNotifier(context, header, message));
    }

    public static Handler getHandler() {
        // The handler is created on the first call and bound to the main looper.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
