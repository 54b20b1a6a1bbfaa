// Stand-in for Google's location services (GlobalEnvSetting): this build stands for a device that has
// Google's services, so isGms() is true and isHms() false.
package com.dorbefen.xms.g.utils;

public class GlobalEnvSetting {
    public static boolean isGms() {
        return true;
    }

    public static boolean isHms() {
        return false;
    }
}
