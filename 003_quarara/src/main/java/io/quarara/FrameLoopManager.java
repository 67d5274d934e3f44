/*
 * A self-reposting Runnable on the main looper drives capture: sessionDidUpdate starts it for a
 * newly active session, each run stores a frame through setLastFrame and schedules the next run,
 * and sessionDidEnd removes it. The session field decides both whether a tick captures and which
 * session gets the frame.
 */
package io.quarara;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * While a session is active, captures a frame of the default display each tick and keeps the
 * newest one for the session: from the system screenshotter when one is set, else from the app's
 * own windows.
 */
final class FrameLoopManager implements Session.Listener {
    /**
     * Time between captures; the first one is posted at once.
     */
    static final long FRAME_INTERVAL_MS = 500;
    /**
     * Frames come out at half the display size.
     */
    static final float SCALE_FACTOR = 0.5f;

    private final @NonNull DisplayManager displayManager;
    private final @NonNull Handler handler = new Handler(Looper.getMainLooper());
    private @Nullable FullDeviceScreenCapture systemScreenshotter;
    private @Nullable Session session;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            captureFrame();
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    FrameLoopManager(@NonNull Application application) {
        displayManager = (DisplayManager) application.getSystemService(Context.DISPLAY_SERVICE);
    }

    void setSystemScreenshotter(@Nullable FullDeviceScreenCapture screenshotter) {
        systemScreenshotter = screenshotter;
    }

    private void captureFrame() {
        // Read once, so the check and the store use the same session.
        Session session = this.session;
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        if (session == null || display == null) {
            return;
        }
        FullDeviceScreenCapture screenshotter = systemScreenshotter;
        Bitmap frame = screenshotter != null
                ? screenshotter.capture(display, SCALE_FACTOR)
                : Screenshot.instance().capture(display, SCALE_FACTOR);
        // A null frame keeps the one stored before.
        if (frame != null) {
            session.setLastFrame(frame);
        }
    }

    @Override
    public void sessionDidUpdate(@NonNull Session session) {
        // Only a new active session restarts the loop; further updates of the current session
        // leave its timing alone.
        if (session.isActive() && this.session != session) {
            this.session = session;
            // Removing first keeps a single chain of ticks running after a switch of session.
            handler.removeCallbacks(tick);
            handler.post(tick);
        }
    }

    @Override
    public void sessionDidEnd(@NonNull Session session) {
        // The end of a session that is not the current one is ignored.
        if (this.session == session) {
            this.session = null;
            handler.removeCallbacks(tick);
        }
    }
}
