// Stand-in for the device's screen-capture service (Robolectric has no MediaProjection): the
// permission dialog is an activity started for result, whose answer the host gives through
// Robolectric; a granted answer yields a MediaProjection run by ShadowMediaProjection.
package io.quarara.stubs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
    /** The system's capture dialog, as the request names it. */
    public static final ComponentName PERMISSION_DIALOG =
            new ComponentName("com.android.systemui", "com.android.systemui.mediaprojection.MediaProjectionPermissionActivity");

    @Implementation
    protected Intent createScreenCaptureIntent() {
        return new Intent().setComponent(PERMISSION_DIALOG);
    }

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        return Shadow.newInstanceOf(MediaProjection.class);
    }
}
