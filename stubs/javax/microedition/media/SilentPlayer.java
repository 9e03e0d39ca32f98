/*
 * Device stand-in for a JSR-135 Player with a VolumeControl that plays nothing aloud. It reads its
 * data when created; its duration is the time that data plays at the bitrate of its MPEG audio
 * (Layer III) frame headers, and data without them (MIDI) plays until stopped. After start() it
 * reports END_OF_MEDIA to its listeners once that time has passed, unless stopped or closed first.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

public final class SilentPlayer implements Player, VolumeControl {

    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] MPEG1_HZ = {44100, 48000, 32000};
    private static final Timer CLOCK = new Timer("SilentPlayer", true);

    private final String contentType;
    private final long duration;
    private final Vector<PlayerListener> listeners = new Vector<>();
    private int state = UNREALIZED;
    private long played; // microseconds played before the last start
    private long startedAt;
    private TimerTask end;
    private int level = 100;
    private boolean muted;

    SilentPlayer(InputStream stream, String contentType) throws IOException {
        this.contentType = contentType;
        byte[] data = stream.readAllBytes();
        int kbps = bitrate(data);
        duration = kbps == 0 ? TIME_UNKNOWN : data.length * 8000L / kbps;
    }

    /** The bitrate of the first Layer III frame header that the next frame header confirms, or 0. */
    static int bitrate(byte[] data) {
        for (int i = 0; i + 4 <= data.length; i++) {
            int length = frameLength(data, i);
            if (length > 0 && (i + length + 4 > data.length || frameLength(data, i + length) > 0)) {
                boolean mpeg1 = (data[i + 1] & 0x18) == 0x18;
                return (mpeg1 ? MPEG1_KBPS : MPEG2_KBPS)[(data[i + 2] >> 4) & 15];
            }
        }
        return 0;
    }

    /** The length of the Layer III frame whose header starts at i, or 0 where there is none. */
    private static int frameLength(byte[] data, int i) {
        if (i + 4 > data.length || (data[i] & 0xFF) != 0xFF || (data[i + 1] & 0xE6) != 0xE2) {
            return 0;
        }
        int version = (data[i + 1] >> 3) & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5, 1: reserved
        int rate = (data[i + 2] >> 4) & 15;
        int hz = (data[i + 2] >> 2) & 3;
        if (version == 1 || rate == 0 || rate == 15 || hz == 3) {
            return 0;
        }
        int kbps = (version == 3 ? MPEG1_KBPS : MPEG2_KBPS)[rate];
        int sampleRate = MPEG1_HZ[hz] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        int padding = (data[i + 2] >> 1) & 1;
        return (version == 3 ? 144000 : 72000) * kbps / sampleRate + padding;
    }

    public void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    /**
     * Unlike JSR-135, where start, stop and close send STARTED, STOPPED and CLOSED events to the
     * player's listeners, this stub sends listeners only END_OF_MEDIA, from ended.
     */
    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (duration != TIME_UNKNOWN && played >= duration) {
            played = 0; // started again after its end: plays from the beginning
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        if (duration != TIME_UNKNOWN) {
            end = new TimerTask() {
                public void run() {
                    ended(this);
                }
            };
            CLOCK.schedule(end, (duration - played) / 1000);
        }
    }

    private void ended(TimerTask task) {
        synchronized (this) {
            if (end != task || state != STARTED) {
                return;
            }
            played = duration;
            state = PREFETCHED;
            end = null;
        }
        for (PlayerListener listener : new Vector<>(listeners)) {
            listener.playerUpdate(this, PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
        }
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            played = getMediaTime();
            state = PREFETCHED;
            end.cancel();
            end = null;
        }
    }

    public void deallocate() {
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (end != null) {
            end.cancel();
        }
        state = CLOSED;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("Media time cannot be set");
    }

    public synchronized long getMediaTime() {
        long time = played + (state == STARTED ? (System.currentTimeMillis() - startedAt) * 1000 : 0);
        return duration == TIME_UNKNOWN ? time : Math.min(time, duration);
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * JSR-135 throws IllegalArgumentException here only for a count of 0. This stub throws it for
     * every count, so no caller can set a loop count.
     */
    public void setLoopCount(int count) {
        throw new IllegalArgumentException("Looping is not supported");
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    /**
     * This stub returns the control in any state. JSR-135 throws IllegalStateException when a
     * player is unrealized or closed.
     */
    public Control getControl(String type) {
        return type.equals("VolumeControl") || type.equals(VolumeControl.class.getName()) ? this : null;
    }

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public int getLevel() {
        return level;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }
}
