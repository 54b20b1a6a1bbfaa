/*
 * Time window that TSLog.uploadLog filters by. The defaults, 0 to Long.MAX_VALUE, select every
 * kept entry.
 */
package com.dorbefen.locationmanager.data;

/**
 * Which kept log entries to read: those logged between start and end (milliseconds), oldest first.
 */
public class SQLQuery {
    public long start = 0;
    public long end = Long.MAX_VALUE;

    public static SQLQuery create() {
        return new SQLQuery();
    }
}
