// Stand-in for org.videolan.vlc.LibVLC, the LibVLC player engine's Java side (not served by any registry; the real
// one drives native code). It decodes nothing: it keeps a player's state (media, playing, paused, time, length,
// volume, surface) and posts through EventManager the events a player would, on its own engine thread:
// readMedia posts Opening (258) at once; after OPEN_MS it checks an http(s) media answers (else EncounteredError 266),
// then posts Playing (260), and Vout (274) once per media when a surface is attached and video is allowed.
// While playing, time advances every TICK_MS with a TimeChanged (267); a recorded file (by its extension) lasts
// FILE_LENGTH_MS and posts EndReached (265) at its end; any other media is live (length 0) and never ends.
// pause posts Paused (261), play resumes a paused media (260), stop posts Stopped (262) before it returns.
package org.videolan.vlc;

import android.content.Context;
import android.util.Log;
import android.view.Surface;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LibVLC {
    public interface SurfaceCallback {
        void setSurfaceSize(int width, int height);
    }

    private static final String TAG = "LibVLC";
    static final long OPEN_MS = 1000;
    static final long TICK_MS = 500;
    static final long FILE_LENGTH_MS = 185000;
    private static final int VIDEO_WIDTH = 640, VIDEO_HEIGHT = 360;
    private static final String[] FILE_TYPES = {".mp3", ".mp4", ".m4a", ".aac", ".3gp", ".wav", ".ogg", ".flv", ".wma", ".m4v"};

    private enum State { IDLE, OPENING, PLAYING, PAUSED, ENDED, ERROR, STOPPED }

    private static LibVLC instance;
    private static boolean iomx;

    private final ScheduledExecutorService engine = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "libvlc-engine");
        t.setDaemon(true);
        return t;
    });
    private State state = State.IDLE;
    private String media;
    private boolean novideo;
    private boolean voutShown;
    private int generation;
    private long time, length;
    private int volume = 100;
    private boolean verbose = true;
    private Surface surface;
    private SurfaceCallback surfaceCallback;

    private LibVLC() {
        engine.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * This stub never throws, while the real getInstance can throw LibVlcException when the native
     * engine fails to start.
     */
    public static synchronized LibVLC getInstance() throws LibVlcException {
        if (instance == null)
            instance = new LibVLC();
        return instance;
    }

    /** Hardware decoding choice; the stand-in decodes nothing, it only notes the request. */
    public static void useIOMX(Context context) {
        iomx = true;
    }

    /**
     * Here the flag only switches the Log.d line that post writes for each event, as no native
     * engine logs anything.
     */
    public void changeVerbosity(boolean verbose) {
        this.verbose = verbose;
    }

    public void readMedia(String mrl) {
        readMedia(mrl, false);
    }

    public void readMedia(final String mrl, boolean novideo) {
        final int gen;
        synchronized (this) {
            gen = ++generation;
            media = mrl;
            this.novideo = novideo;
            state = State.OPENING;
            voutShown = false;
            time = 0;
            length = 0;
            post(EventManager.MediaPlayerOpening, 0);
        }
        engine.schedule(() -> open(gen, mrl), OPEN_MS, TimeUnit.MILLISECONDS);
    }

    private void open(int gen, String mrl) {
        boolean ok = reachable(mrl);
        synchronized (this) {
            if (gen != generation || state != State.OPENING)
                return;
            if (!ok) {
                state = State.ERROR;
                post(EventManager.MediaPlayerEncounteredError, 0);
                return;
            }
            state = State.PLAYING;
            length = isFile(mrl) ? FILE_LENGTH_MS : 0;
            post(EventManager.MediaPlayerPlaying, 0);
        }
        showVout();
    }

    /** An http(s) media must answer below 400; other schemes (rtsp, mms, file...) are taken as they are. */
    private static boolean reachable(String mrl) {
        if (mrl == null || !mrl.contains("://"))
            return false;
        if (!mrl.startsWith("http://") && !mrl.startsWith("https://"))
            return true;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(mrl).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            int code = c.getResponseCode();
            c.disconnect();
            return code < 400;
        } catch (Exception e) {
            Log.w(TAG, "cannot open " + mrl + ": " + e);
            return false;
        }
    }

    private static boolean isFile(String mrl) {
        String path = mrl.split("[?#]")[0].toLowerCase();
        for (String type : FILE_TYPES)
            if (path.endsWith(type))
                return true;
        return false;
    }

    private synchronized void tick() {
        if (state != State.PLAYING)
            return;
        time += TICK_MS;
        if (length > 0 && time >= length) {
            time = length;
            state = State.ENDED;
            post(EventManager.MediaPlayerEndReached, 0);
        } else {
            post(EventManager.MediaPlayerTimeChanged, (int) time);
        }
    }

    private void showVout() {
        SurfaceCallback cb;
        synchronized (this) {
            if (state != State.PLAYING || novideo || surface == null || voutShown)
                return;
            voutShown = true;
            cb = surfaceCallback;
            post(EventManager.MediaPlayerVout, 1);
        }
        if (cb != null)
            cb.setSurfaceSize(VIDEO_WIDTH, VIDEO_HEIGHT);
    }

    private void post(int event, int data) {
        if (verbose)
            Log.d(TAG, "event " + event + " data " + data + " media " + media + " time " + time + "/" + length + " volume " + volume + (iomx ? " iomx" : ""));
        EventManager.getIntance().callback(event, data);
    }

    public synchronized boolean isPlaying() {
        return state == State.PLAYING;
    }

    public synchronized void play() {
        if (state == State.PAUSED) {
            state = State.PLAYING;
            post(EventManager.MediaPlayerPlaying, 0);
        }
    }

    public synchronized void pause() {
        if (state == State.PLAYING) {
            state = State.PAUSED;
            post(EventManager.MediaPlayerPaused, 0);
        }
    }

    public synchronized void stop() {
        if (state == State.IDLE || state == State.STOPPED)
            return;
        generation++;
        state = State.STOPPED;
        time = 0;
        voutShown = false;
        post(EventManager.MediaPlayerStopped, 0);
    }

    /** Forgets the media without an event. */
    public synchronized void reset() {
        generation++;
        state = State.IDLE;
        media = null;
        time = 0;
        length = 0;
        voutShown = false;
    }

    public synchronized long getLength() {
        return length;
    }

    public synchronized long getTime() {
        return time;
    }

    /**
     * This stub only moves the time counter and seeks nothing in a stream. A recorded file is held
     * to 0..length, so setTime(200000) on a 185000 ms file gives 185000. Live media (length 0) is
     * floored at 0 only. The call is ignored unless playing or paused.
     */
    public synchronized void setTime(long time) {
        if (state == State.PLAYING || state == State.PAUSED)
            this.time = Math.max(0, length > 0 ? Math.min(time, length) : time);
    }

    /**
     * Only kept for the debug line in post; no sound is played, so the value changes nothing
     * audible.
     */
    public synchronized void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * width and height are ignored here. The callback always gets the fixed 640 by 360 from
     * showVout rather than the size of a decoded video.
     */
    public void attachSurface(Surface surface, SurfaceCallback callback, int width, int height) {
        synchronized (this) {
            this.surface = surface;
            this.surfaceCallback = callback;
        }
        showVout();
    }

    public synchronized void detachSurface() {
        surface = null;
        surfaceCallback = null;
    }
}
