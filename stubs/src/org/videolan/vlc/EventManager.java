// Stand-in for org.videolan.vlc.EventManager of the LibVLC player library (not served by any registry):
// hands the player's events to every registered Handler as a Message whose data Bundle holds ints "event" and "data".
package org.videolan.vlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class EventManager {
    static final int MediaPlayerOpening = 258;
    static final int MediaPlayerPlaying = 260;
    static final int MediaPlayerPaused = 261;
    static final int MediaPlayerStopped = 262;
    static final int MediaPlayerEndReached = 265;
    static final int MediaPlayerEncounteredError = 266;
    static final int MediaPlayerTimeChanged = 267;
    static final int MediaPlayerVout = 274;

    private static EventManager instance;
    private final List<Handler> handlers = new ArrayList<Handler>();

    public static synchronized EventManager getIntance() {
        if (instance == null)
            instance = new EventManager();
        return instance;
    }

    public synchronized void addHandler(Handler handler) {
        if (!handlers.contains(handler))
            handlers.add(handler);
    }

    public synchronized void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    /** Queues the event on each handler's thread; never runs a handler in the caller's thread. */
    synchronized void callback(int event, int data) {
        for (Handler h : handlers) {
            Bundle b = new Bundle();
            b.putInt("event", event);
            b.putInt("data", data);
            Message msg = Message.obtain();
            msg.setData(b);
            h.sendMessage(msg);
        }
    }
}
