/*
 * Both methods return their argument unchanged; decodeString just forwards to decode, so null
 * comes back as null.
 */
package com.dorbefen.tslocationmanager;

/**
 * Holder of the library's hidden strings. The strings stay hidden in this build: decode and decodeString
 * hand back the text they are given and decode nothing.
 */
public class Application {
    public static String decode(String text) {
        return text;
    }

    public static String decodeString(String text) {
        return decode(text);
    }
}
