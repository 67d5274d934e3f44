package io.quarara;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A capture session: active from its start until it ends. Its listeners hear of every change and
 * of its end.
 */
public final class Session {
    public interface Listener {
        void sessionDidUpdate(@NonNull Session session);

        void sessionDidEnd(@NonNull Session session);
    }

    private final @NonNull List<Listener> listeners;
    private boolean active = true;
    private boolean fullDevice = false;
    private @Nullable Bitmap lastFrame;

    Session(@NonNull List<Listener> listeners) {
        this.listeners = new ArrayList<>(listeners);
    }

    public boolean isActive() {
        return active;
    }

    public boolean fullDevice() {
        return fullDevice;
    }

    /**
     * Switches capture of the whole device on or off; [done] is told once the change is made.
     */
    public void fullDevice(boolean fullDevice, @Nullable Callback<Session, Boolean> done) {
        if (active && this.fullDevice != fullDevice) {
            this.fullDevice = fullDevice;
            didUpdate();
        }
        if (done != null) {
            done.call(this, this.fullDevice);
        }
    }

    /**
     * The newest frame the frame loop captured for this session, if any.
     */
    public @Nullable Bitmap lastFrame() {
        return lastFrame;
    }

    void setLastFrame(@NonNull Bitmap frame) {
        lastFrame = frame;
    }

    public void end() {
        if (!active) {
            return;
        }
        active = false;
        fullDevice = false;
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.sessionDidEnd(this);
        }
    }

    void didUpdate() {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.sessionDidUpdate(this);
        }
    }
}
