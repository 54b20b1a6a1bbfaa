/*
 * Plays a named raw sound resource once, as a debug cue, and only while TSConfig has debug on. The
 * single shared instance holds no state, so each call stands alone.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Plays the app's debug sounds while TSConfig's debug is on.
 */
public class TSMediaPlayer {
    private static TSMediaPlayer instance;

    /**
     * Creates the instance lazily; synchronized so two threads calling at once cannot build two.
     */
    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    /**
     * Plays the app's raw sound of that name; nothing when debug is off or the app has no such sound.
     */
    public void debug(Context context, String sound) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        // getIdentifier gives 0 when the app has no raw resource of that name, so a misspelt name
        // plays nothing and raises no error.
        int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        if (id == 0) {
            return;
        }
        // create gives null when the resource cannot be prepared as audio.
        MediaPlayer player = MediaPlayer.create(context, id);
        if (player == null) {
            return;
        }
        // Each call builds its own player, and the player frees itself when its sound ends, so
        // overlapping sounds each release their own.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        player.start();
    }
}
