/*
 * Plain record with public fields describing one setting; nothing in it checks that defaultValue
 * or minValue have the Java type matching the type number.
 */
package com.dorbefen.locationmanager.settings;

/**
 * One setting's description: its type (0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject,
 * 6 JSONArray), its key, default and minimum, the LocationSettings method that transforms it, and whether
 * JSON leaves it alone or a stored value is kept.
 */
public class SettingEntry {
    public int type;
    public String key;
    public Object defaultValue;
    public String transformMethod;
    public Object minValue;
    public boolean jsonIgnored;
    public boolean keepExisting;
}
