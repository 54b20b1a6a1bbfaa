/*
 * Runs commands that arrive as JSON arrays, one after another, against the background location
 * adapter. enqueue parses each invocation into a BridgeCommand, with a name at index 0 and an
 * optional argument at index 1, and appends it to a static queue shared by all callers. The caller
 * that flips the draining flag starts runNextCommand, which removes the head of the queue and
 * submits it to the adapter's thread pool. There, run dispatches on the name to one handler, and
 * the handler reports through a ResultCallback. Both callback outcomes call resumeQueue, so the
 * next command is only submitted after the previous one reports back, and an empty queue clears
 * the flag.
 */
package com.dorbefen.locationmanager.bridge;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeCommand implements Runnable {
    public static final String TAG = Application.decodeString("");
    private static final String PREFIX = Application.decodeString("");

    /**
     * FIFO queue shared by every caller; all reads and writes happen inside
     * synchronized(pendingCommands), which also serialises enqueue against runNextCommand.
     */
    private static final List<BridgeCommand> pendingCommands = new ArrayList<>();
    /**
     * True while a drain chain is running, so a second enqueue only appends to the queue and does
     * not start a parallel chain; runNextCommand resets it once the queue is empty.
     */
    private static final AtomicBoolean draining = new AtomicBoolean(false);

    /**
     * The text is kept in its own field and not passed to Exception, so getMessage() returns null
     * and the message is only reachable through toString, which is what the logging calls use.
     */
    static class BridgeException extends Exception {
        private final String message;
        BridgeException(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return Application.decodeString("") + message;
        }
    }

    /**
     * Held weakly so a queued or running command does not keep the Context alive; getContext turns
     * a cleared reference into a command failure.
     */
    private WeakReference<Context> contextRef;

    /**
     * Not final because removeGeofences replaces a null argument with an empty array before
     * checking its type.
     */
    private Object argument = null;
    private final String command;

    private ResultCallback callback;

    /**
     * Index 0 is required and index 1 is optional; any further elements are ignored, and a missing
     * name becomes a BridgeException, which addToQueue logs before dropping the invocation.
     */
    private BridgeCommand(JSONArray params) throws BridgeException {
        try {
            command = params.getString(0);

            if (params.length() > 1) {
                argument = params.get(1);
            }
        } catch (JSONException e) {
            throw new BridgeException(Application.decodeString(""));
        }
    }

    /**
     * Every key is optional, and absent keys leave the builder's own values in place; numeric
     * fields go through getDouble, with the radius narrowed to float.
     */
    static private TSGeofence buildGeofence(JSONObject params) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (params.has(Application.decodeString(""))) {
            builder.setIdentifier(params.getString(Application.decodeString("")));
        }
        if (params.has(Application.decodeString(""))) {
            builder.setLatitude(params.getDouble(Application.decodeString("")));
        }
        if (params.has(Application.decodeString(""))) {
            builder.setLongitude(params.getDouble(Application.decodeString("")));
        }
        if (params.has(Application.decodeString(""))) {
            builder.setRadius((float) params.getDouble(Application.decodeString("")));
        }
        if (params.has(Application.decodeString(""))) {
            builder.setNotifyOnEntry((Boolean) params.get(Application.decodeString("")));
        }
        if (params.has(Application.decodeString(""))) {
            builder.setNotifyOnExit((Boolean) params.get(Application.decodeString("")));
        }
        if (params.has(Application.decodeString(""))) {
            builder.setNotifyOnDwell((Boolean) params.get(Application.decodeString("")));
        }
        if (params.has(Application.decodeString(""))) {
            builder.setLoiteringDelay((Integer) params.get(Application.decodeString("")));
        }
        if (params.has(Application.decodeString(""))) {
            builder.setExtras(params.getJSONObject(Application.decodeString("")));
        }
        // build() may reject the collected values with TSGeofence.Exception, which the geofence
        // handlers turn into a command failure.
        return builder.build();
    }

    static void resumeQueue(Context context) {
        BridgeCommand.runNextCommand(context);
    }

    /**
     * Each handler reports its outcome here, and the queue moves on to the next command from
     * either method.
     */
    interface ResultCallback {
        void onSuccess();
        void onFailure(BridgeException error);
    }

    /**
     * The context and callback must be stored before execute, because run on the pool thread reads
     * callback and getContext reads contextRef.
     */
    private void submit(Context context, ResultCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;

        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Accepts either one invocation such as [name, arg] or a batch such as [[name, arg], [name]].
     * Each element of a batch is queued in the order given.
     */
    public static void enqueue(Context context, JSONArray invocation) {
        synchronized(pendingCommands) {
            // The form is detected by the class of element 0, so an empty array throws
            // JSONException here, which is then logged.
            try {
                // Either a single invocation or an array of invocations.
                if (invocation.get(0).getClass() == JSONArray.class) {
                    int invocations = invocation.length();
                    for (int i = 0; i < invocations; i++) {
                        // A non-array element ends the loop with JSONException, but the
                        // invocations already added before it stay in the queue.
                        addToQueue(invocation.getJSONArray(i));
                    }
                } else {
                    addToQueue(invocation);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.decodeString("") + e.getMessage()));
            }
        }

        // Runs even when nothing was added, in which case runNextCommand finds the queue empty and
        // clears the flag again.
        if (draining.compareAndSet(false, true)) {
            runNextCommand(context);
        }
    }

    /**
     * The class must match exactly. For example, an Integer argument where Boolean is expected, or
     * a missing argument, fails with a message that names the command and the expected class.
     */
    private void checkArgumentType(Class<?> clazz) throws BridgeException {
        if (argument == null) {
            throw new BridgeException(command + Application.decodeString("") + clazz + Application.decodeString(""));
        }
        if (argument.getClass() != clazz) {
            throw new BridgeException(command + Application.decodeString("") + clazz + Application.decodeString("") + argument.getClass().toString());
        }
    }


    /**
     * Callers hold the pendingCommands lock. A malformed invocation is logged and skipped, and the
     * rest of the batch is still queued.
     */
    private static void addToQueue(JSONArray invocation) {
        try {
            pendingCommands.add(new BridgeCommand(invocation));
        } catch (BridgeException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    @Override
    public void run() {
        TSLog.logger.info(Application.decodeString("") + command + Application.decodeString("") + argument + Application.decodeString(""));

        // Each name is matched case-insensitively. Both an unknown name and a BridgeException
        // thrown by a handler, such as a bad argument type or a cleared context, are reported
        // through onFailure, so the queue keeps moving.
        try {
            if (command.equalsIgnoreCase(Application.decodeString(""))) {
                stopTracking();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                applyTrackingMode(1);
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                applyTrackingMode(0);
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                startSchedule();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                stopSchedule();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                changePace();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                updateConfig();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                addGeofence();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                addGeofences();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                removeGeofence();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                removeGeofences();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                uploadLog();
            } else if (command.equalsIgnoreCase(Application.decodeString(""))) {
                destroyLog();
            } else {
                callback.onFailure(new BridgeException(Application.decodeString("") + command));
            }
        } catch (BridgeException e) {
            callback.onFailure(e);
        }
    }

    /**
     * Takes one command at a time. The following command is only submitted from inside this
     * command's callback, so commands start in queue order and never overlap through this path.
     */
    private static void runNextCommand(Context context) {
        synchronized (pendingCommands) {
            // Clearing the flag under the same lock that enqueue holds while appending means a
            // command added before this check is picked up by this chain.
            if (pendingCommands.isEmpty()) {
                draining.set(false);
                return;
            }

            // Each finished command, successful or not, triggers the next one.
            final BridgeCommand command = pendingCommands.remove(0);
            command.submit(context, new ResultCallback() {
                @Override
                public void onSuccess() {
                    resumeQueue(context);
                }

                @Override
                public void onFailure(BridgeException ex) {
                    TSLog.logger.error(TSLog.error(ex.toString() + Application.decodeString("")), ex);
                    resumeQueue(context);
                }
            });
        }
    }

    /**
     * The context is only weakly held, so it can be gone by the time the pool thread runs the
     * command; the command then fails rather than running without a context.
     */
    private Context getContext() throws BridgeException {
        Context context = contextRef.get();
        if (context == null) {
            throw new BridgeException(Application.decodeString(""));
        }
        return context;
    }

    /**
     * Completes as soon as the adapter call returns, without waiting for any asynchronous result.
     */
    private void startSchedule() throws BridgeException {
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(getContext());
        bg.startSchedule();
        callback.onSuccess();
    }
    private void stopSchedule() throws BridgeException {
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(getContext());
        bg.stopSchedule();
        callback.onSuccess();
    }

    /**
     * Expects a Boolean argument giving the desired moving state.
     */
    private void changePace() throws BridgeException {
        checkArgumentType(Boolean.class);

        Context context = getContext();

        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);

        boolean isMoving = (Boolean)argument;
        // If the stored state already matches the requested one, the adapter is not called. Either
        // way, including a failure from changePace, the command completes with onSuccess.
        if (config.getIsMoving() != isMoving) {
            bg.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(String error) {
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * run passes 1 or 0 here, depending on which of the two tracking commands matched.
     */
    private void applyTrackingMode(int trackingMode) throws BridgeException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        boolean enabled = config.getEnabled();
        // Compared before setTrackingMode so that it reflects the previous mode.
        boolean modeChanged = (config.getTrackingMode() != trackingMode);

        // The new mode is stored before either service call, so it is saved even when start is
        // taken.
        config.setTrackingMode(trackingMode);

        // The command completes when the service delivers a location or an error code, and the
        // code's text becomes the failure message.
        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }

            @Override
            public void onError(Integer error) {
                callback.onFailure(new BridgeException(error.toString()));
            }
        };

        // If enabled = true and we're toggling tracking mode, change to requested trackingMode.
        if (modeChanged && enabled) {
            TrackingService.changeTrackingMode(context, trackingMode, locationCallback);
        } else {
            // otherwise simply start().
            TrackingService.start(context, locationCallback);
        }
    }

    /**
     * Completes only when the adapter's stop callback fires, passing its error text through on
     * failure.
     */
    private void stopTracking() throws BridgeException {
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(getContext());
        bg.stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new BridgeException(error));
            }
        });
    }

    /**
     * Expects a JSONObject, which the config merges in by itself; the command reports success
     * right after that call returns.
     */
    private void updateConfig() throws BridgeException {
        checkArgumentType(JSONObject.class);

        Context context = getContext();

        JSONObject params = (JSONObject)argument;
        TSConfig config = TSConfig.getInstance(context);

        config.updateWithJSONObject(params);

        callback.onSuccess();
    }

    private void addGeofence() throws BridgeException {
        checkArgumentType(JSONObject.class);

        try {
            BackgroundGeolocation bg = BackgroundGeolocation.getInstance(getContext());
            // A JSON or builder error from this one geofence is reported as the command's failure
            // instead of being thrown to run.
            bg.addGeofence(BridgeCommand.buildGeofence((JSONObject) argument));
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onFailure(new BridgeException(e.getMessage()));
        }
    }

    /**
     * All geofences are built before the adapter is called. The first bad entry fails the command
     * and returns, so none of the batch is added.
     */
    private void addGeofences() throws BridgeException {
        checkArgumentType(JSONArray.class);
        JSONArray params = (JSONArray)argument;

        List<TSGeofence> geofences = new ArrayList<>();
        for (int i = 0; i < params.length(); i++) {
            try {
                geofences.add(BridgeCommand.buildGeofence(params.getJSONObject(i)));
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onFailure(new BridgeException(e.getMessage()));
                return;
            }
        }

        // The context is only looked up after every entry has been built, so a cleared context is
        // noticed only at this point.
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(getContext());
        bg.addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new BridgeException(error));
            }
        });
    }
    private void removeGeofence() throws BridgeException {
        checkArgumentType(String.class);
        Context context = getContext();
        // checkArgumentType has already ensured a String, so this yields the identifier unchanged;
        // the removal result is not passed on, and both outcomes complete with onSuccess.
        String identifier = String.valueOf(argument);
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(context);

        bg.removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    private void removeGeofences() throws BridgeException {
        // A missing argument is treated as an empty list of identifiers, so the type check below
        // passes.
        if (argument == null) {
            argument = new JSONArray();
        }
        checkArgumentType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();

        try {
            JSONArray idArray = (JSONArray)argument;
            for (int i = 0, len = idArray.length(); i < len; i++) {
                // Each element is turned into text, so a number 7 becomes the identifier "7".
                identifiers.add(idArray.get(i).toString());
            }
        } catch (JSONException e) {
            throw new BridgeException(e.getMessage());
        }

        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(getContext());

        bg.removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String s) {
                callback.onSuccess();
            }
        });
    }

    /**
     * Expects the upload target as a String argument.
     */
    private void uploadLog() throws BridgeException {
        checkArgumentType(String.class);

        String url = String.valueOf(argument);
        // A freshly created query is passed with no further settings applied to it.
        SQLQuery query = SQLQuery.create();

        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new BridgeException(error));
            }
        });
    }

    /**
     * Takes no argument, and any argument given is ignored. The adapter's result decides whether
     * the command succeeds or fails.
     */
    private void destroyLog() throws BridgeException {
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(getContext());
        bg.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new BridgeException(error));
            }
        });
    }
}
