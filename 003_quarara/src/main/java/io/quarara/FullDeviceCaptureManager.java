/*
 * Ties a session's full-device flag to a MediaProjection screen capture. sessionDidUpdate starts
 * capture when the flag goes from false to true and stops it when it goes back. Starting reuses a
 * stored permission Intent, or else asks the user through
 * FullDeviceScreenCapture.requestPermission, relaunching the app first if no live activity exists.
 * A live projection gets a FullDeviceScreenCapture that is handed to the FrameLoopManager, and
 * stopProjection destroys both and clears the frame loop's reference. The permission token and
 * flag persist across updates of one session and are cleared when it ends.
 */
package io.quarara;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
final class FullDeviceCaptureManager extends QuararaIOModule implements Session.Listener, DisplayManager.DisplayListener {
    /**
     * Mirrors the session flag as of the last active update, so only a change of the flag starts
     * or stops capture.
     */
    private boolean fullDevice = false;
    private @NonNull
    final FrameLoopManager frameLoopManager;
    private @Nullable
    FullDeviceScreenCapture screenshotter;
    private @NonNull
    final MediaProjectionManager mediaProjectionManager;

    private @Nullable
    MediaProjection projection;
    /**
     * Result Intent of a granted permission dialog, kept so a later start in the same session
     * calls getMediaProjection without prompting again; cleared by sessionDidEnd and cleanup.
     */
    private @Nullable
    Intent permissionToken;

    FullDeviceCaptureManager(@NonNull Application app, @NonNull FrameLoopManager frameManager) {
        super(app);
        frameLoopManager = frameManager;
        mediaProjectionManager = (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Removed again in cleanup, so cleanup must run to detach this object from the
        // DisplayManager.
        getDisplayManager().registerDisplayListener(this, null);
    }

    @Override
    void cleanup() {
        getDisplayManager().unregisterDisplayListener(this);
        stopProjection();
        permissionToken = null;
    }

    /**
     * A null projection is ignored and leaves capture stopped; the previous projection is stopped
     * first, so at most one projection and one screenshotter are live.
     */
    private void startProjection(@Nullable MediaProjection projection) {
        if (projection != null) {
            stopProjection();
            this.projection = projection;
            screenshotter = new FullDeviceScreenCapture(projection);
            frameLoopManager.setSystemScreenshotter(screenshotter);
        }
    }

    /**
     * Null checks make repeated calls harmless; the screenshotter is destroyed and detached from
     * the frame loop before the projection itself is stopped.
     */
    private void stopProjection() {
        if (screenshotter != null) {
            screenshotter.destroy();
        }
        screenshotter = null;
        frameLoopManager.setSystemScreenshotter(null);

        if (projection != null) {
            projection.stop();
        }
        projection = null;
    }

    private void startFullDevice(@NonNull final Session session) {
        // Cleanup
        stopProjection();

        if (permissionToken != null) {
            // We already have permission to capture (i.e. we did this before)
            startProjection(mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, permissionToken));
            return;
        }

        // Request media projection permission
        int delay = 0;
        // requestPermission needs an activity to attach its fragment to, so the app is launched
        // and the request waits 1500 ms; if there is still no activity, the callback gets
        // RESULT_CANCELED.
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            // Try and launch the app
            QuararaIO.instance().launchApp();
            delay = 1500;
        }

        // new Handler() posts to the looper of the thread running sessionDidUpdate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Request native permission for capture. This pops a system dialog prompting the
                // user to allow the session to access the screen.
                FullDeviceScreenCapture.requestPermission(lastActivity(), new Callback<Integer, Intent>() {
                    @Override
                    public void call(Integer code, @Nullable Intent data) {
                        // On denial the token stays null, so the next switch to full device shows
                        // the dialog again.
                        if (code == Activity.RESULT_OK) {
                            permissionToken = data;
                        }
                        // If the session dropped full device while the dialog was open, a granted
                        // token is only stored: no projection starts and the session is not told,
                        // but the next switch on reuses the token silently.
                        if (session.fullDevice()) {
                            session.fullDevice(code == Activity.RESULT_OK, null);
                            if (permissionToken != null) {
                                startProjection(mediaProjectionManager.getMediaProjection(code, permissionToken));
                            }
                        }
                    }
                });
            }
        }, delay);
    }

    @Override
    public void sessionDidUpdate(@NonNull Session session) {
        // Updates of an inactive session leave fullDevice untouched, so a switch made while
        // inactive is still seen as a change once the session is active.
        if (!session.isActive()) {
            return;
        }

        if (!fullDevice && session.fullDevice()) {
            // Going from not capturing the full device to capturing it
            startFullDevice(session);
        } else if (fullDevice && !session.fullDevice()) {
            /// Going from capturing the full device to not capturing it
            stopProjection();
        }
        fullDevice = session.fullDevice();
    }

    @Override
    public void sessionDidEnd(@NonNull Session session) {
        // Clearing the token makes the next session ask the user again, and clearing the flag lets
        // its switch to full device be seen as one.
        stopProjection();
        permissionToken = null;
        fullDevice = false;
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // A display change such as rotation can alter real metrics; reinitialiseReader builds a
        // reader at the new size.
        if (screenshotter != null) {
            screenshotter.reinitialiseReader();
        }
    }
}
