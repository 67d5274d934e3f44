/*
 * Shrinks an Android bitmap by a scale factor. It halves the image repeatedly, then makes one
 * final resize of at most a factor of two, drawing each step with filtering. The public overloads
 * start the recursion at a current scale of 1.0. Only the final step rounds width and height down
 * to multiples of the given constraints.
 */
package io.quarara;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import androidx.annotation.NonNull;

class ImageUtils {
    static Bitmap downscale(@NonNull final Bitmap bitmap, final float scale, Point constraints) {
        return ImageUtils.downscale(bitmap, scale, 1.0f, constraints);
    }

    static Bitmap downscale(@NonNull final Bitmap bitmap, final float scale) {
        return ImageUtils.downscale(bitmap, scale, 1.0f, new Point(1,1));
    }

    private static Bitmap downscale(@NonNull final Bitmap bitmap, float desiredScale, float currentScale, Point constraints) {
        // Clamping means a requested scale above the current one ends in a ratio of 1.0, so the
        // image is never enlarged.
        if (desiredScale > currentScale) {
            desiredScale = currentScale;
        }

        // Halve the image repeatedly until the remaining step is at most a factor of two
        if (currentScale / 2.0f > desiredScale) {
            return ImageUtils.downscale(
                ImageUtils.doResize(bitmap, 0.50f, new Point(1,1)),
                desiredScale,
                currentScale / 2.0f,
                constraints
            );
        }

        // Example: for 0.3, the code halves once to 0.5, then resizes by 0.3 / 0.5 = 0.6.
        return ImageUtils.doResize(bitmap, desiredScale / currentScale, constraints);
    }

    private static Bitmap doResize(@NonNull final Bitmap bitmap, final float scale, Point sizeConstraints) {
        int scaledWidth = (int)((float)bitmap.getWidth() * scale);
        // Example: width 1000 at 0.6 gives 600, and a constraint of 16 rounds it to 592.
        int remainderWidth = scaledWidth % sizeConstraints.x;
        int roundedScaledWidth = scaledWidth - remainderWidth;
        float roundedScaleW = (float) roundedScaledWidth / (float)bitmap.getWidth();

        // Height uses the rounded width ratio, so the aspect ratio is kept before height rounding.
        int scaledHeight = (int)((float)bitmap.getHeight() * roundedScaleW);
        int remainderHeight = scaledHeight % sizeConstraints.y;
        int roundedScaledHeight = scaledHeight - remainderHeight;

        float roundedScaleH = (float) roundedScaledHeight / (float)bitmap.getHeight();

        Bitmap downscaledBitmap = Bitmap.createBitmap(roundedScaledWidth, roundedScaledHeight, bitmap.getConfig());

        Canvas canvas = new Canvas(downscaledBitmap);
        // The separate height ratio makes the source fill the rounded size exactly.
        canvas.scale(roundedScaleW, roundedScaleH);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmap, 0,0, paint);

        return downscaledBitmap;
    }
}
