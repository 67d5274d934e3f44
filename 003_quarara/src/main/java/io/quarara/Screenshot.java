/*
 * Takes a software screenshot of the app's own windows for one display, then downscales it. A
 * lazily created singleton walks Windows.getAll(), keeps windows that are attached, on the target
 * display and not the overlay, and draws each at its on-screen position. Windows are drawn in list
 * order, so later windows paint over earlier ones.
 */
package io.quarara;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Draws the app's own windows for one display onto a bitmap of that display's real size. The
 * quarara overlay is left out.
 */
final class Screenshot {
    private static Screenshot m_instance;

    /**
     * Created on first call and reused afterwards.
     */
    public static Screenshot instance() {
        if (m_instance == null) {
            m_instance = new Screenshot();
        }
        return m_instance;
    }

    private boolean shouldCaptureView(View view) {
        return !(view instanceof QuararaOverlay);
    }

    @Nullable
    Bitmap capture(@NonNull Display display, float scaleFactor) {
        if (!display.isValid()) {
            return null;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);

        float width = metrics.widthPixels;
        float height = metrics.heightPixels;

        // A zero dimension would make Bitmap.createBitmap throw, so null is returned instead.
        if (width == 0 || height == 0) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : Windows.getAll()) {
            // Only capture attached windows on the specified display
            if (!window.isAttachedToWindow() || window.getDisplay().getDisplayId() != display.getDisplayId()) {
                continue;
            }
            if (!shouldCaptureView(window)) {
                continue;
            }

            captureFrame(window, canvas);
        }

        return ImageUtils.downscale(bitmap, scaleFactor);
    }

    private static void captureFrame(@NonNull View view, @NonNull Canvas canvas) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        canvas.save();
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
        // A dim-behind window fills the whole canvas before translation, darkening the windows
        // already drawn; dimAmount 0.6 gives alpha 153.
        if ((layoutParams.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha((int) (0xff * layoutParams.dimAmount));
            canvas.drawPaint(paint);
        }

        // save and restore keep this translation from shifting the next window.
        canvas.translate(location[0], location[1]);
        view.draw(canvas);
        canvas.restore();
    }
}
