/*
 * Plays one sound at a time through a single shared MediaPlayer, with an optional Timer that stops
 * a looping sound after a number of seconds. The play and stop methods are synchronized on the
 * class, so the timer thread's stopSound waits for any call in progress.
 */
package com.norrarix.bike.utils;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class for playing music with media player
 */
public class SoundPlayer {

    private static MediaPlayer player;
    private static Timer timer;

    /**
     * Stops playing music
     */
    public static synchronized void stopSound() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        try {
            // A player that finished on its own is not playing, so it is left unreleased here; the
            // next play call releases it.
            if (isPlaying()) {
                player.stop();
                player.release();
                player = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays given sound
     *
     * @param soundResourceId Sound to play
     */
    public static synchronized void playSound(int soundResourceId) {
        // A new request while a sound plays is ignored rather than queued.
        if (isPlaying()) return;
        if (player != null) {
            Log.i("MediaPlayer", "Release mediaPlayer");
            player.release();
            player = null;
        }
        // MediaPlayer.create returns null when the resource cannot be prepared, and start then
        // throws.
        player = MediaPlayer.create(Application.getAppContext(), soundResourceId);
        player.start();
    }

    /**
     * Plays given sound in loop (continuously) for given number of seconds
     *
     * @param soundRes Sound to play
     * @param seconds  Number of seconds to play
     */
    public static synchronized void playLoopingSound(int soundRes, final int seconds) {
        if (isPlaying()) return;
        if (player != null) {
            player.release();
        }

        player = MediaPlayer.create(Application.getAppContext(), soundRes);
        player.setLooping(true);
        player.start();

        timer = new Timer();
        // The delay is in milliseconds, e.g. seconds = 5 stops playback after 5000 ms.
        timer.schedule(new TimerTask() {
            // after the time interval specified
            @Override
            public void run() {
                stopSound();
            }
        }, 1000 * seconds);
    }

    /**
     * Checks if music is playing
     *
     * @return true if playing music, also when the player state can't be read
     */
    public static boolean isPlaying() {
        boolean playing = true;
        try {
            if ((player != null) && player.isPlaying()) return true;
            playing = false;
        } catch (Exception e) {
        }
        return playing;
    }
}
