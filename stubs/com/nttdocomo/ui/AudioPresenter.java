/*
 * Stand-in for the phone's platform (DoJa com.nttdocomo.ui), written from the game's calls:
 * the sound device. It keeps the sound set, the play state and the attributes (the game sets
 * 4, the volume), plays nothing, and reports to the listener event 3 when a sound has played
 * to its end, which the game's mediaAction waits for. A sound lasts one millisecond per byte of
 * its data, at least one second.
 */
package com.nttdocomo.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPresenter implements MediaPresenter {
    /** The event a listener gets when the sound has played to its end. */
    static final int AUDIO_COMPLETE = 3;

    private static final Timer device = new Timer("sound device", true);

    private final int port;
    private final Map<Integer, Integer> attributes = new HashMap<Integer, Integer>();
    private MediaSound sound;
    private MediaListener listener;
    private TimerTask playing;

    private AudioPresenter(int port) {
        this.port = port;
    }

    public static AudioPresenter getAudioPresenter(int port) {
        return new AudioPresenter(port);
    }

    public synchronized void setSound(MediaSound sound) {
        stop();
        this.sound = sound;
    }

    public synchronized void setAttribute(int attr, int value) {
        attributes.put(attr, value);
    }

    public synchronized void setMediaListener(MediaListener listener) {
        this.listener = listener;
    }

    public synchronized void play() {
        if (sound == null) {
            throw new IllegalStateException("no sound set on port " + port);
        }
        stop();
        final TimerTask task = new TimerTask() {
            public void run() {
                MediaListener l;
                synchronized (AudioPresenter.this) {
                    if (playing != this) {
                        return;
                    }
                    playing = null;
                    l = listener;
                }
                // Outside the lock: the listener may play again.
                if (l != null) {
                    l.mediaAction(AudioPresenter.this, AUDIO_COMPLETE, 0);
                }
            }
        };
        playing = task;
        device.schedule(task, Math.max(1000, ((MediaManager.Sound) sound).data.length));
    }

    public synchronized void stop() {
        if (playing != null) {
            playing.cancel();
            playing = null;
        }
    }
}
