/*
 * A Runnable that shows header and message as one long Toast, header on the first line. Toast
 * needs a thread with a Looper, so the notifier is posted to the main looper instead of being run
 * on a worker thread.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error to the user; post it on the main looper.
 */
public class ErrorNotifier implements Runnable {
    private final Context context;
    private final String header;
    private final String message;

    public ErrorNotifier(Context context, String header, String message) {
        this.context = context;
        this.header = header;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, header + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
