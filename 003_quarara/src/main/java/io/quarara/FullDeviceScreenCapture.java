/*
 * Captures the whole screen through a MediaProjection: a virtual display mirrors the screen into
 * an ImageReader, whose latest frame is copied into a Bitmap, cropped and downscaled. The virtual
 * display starts at 10x10 with no surface; setDisplay, called by each capture, sizes it to the
 * display's real metrics and attaches a reader surface, and reinitialiseReader repeats that for
 * the current display. Consent comes from the static requestPermission, which adds a headless
 * PermissionRequest fragment that launches the system capture intent and reports its result.
 * currentRequest and imageListener are static and shared by all instances.
 */
package io.quarara;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class FullDeviceScreenCapture {
    private @Nullable
    ImageReader reader;
    private @NonNull
    VirtualDisplay virtualDisplay;
    /**
     * Last frame produced; capture returns it again when no new image is ready, and null only
     * before the first frame.
     */
    private @Nullable
    Bitmap mostRecent;
    private Display display;

    private static @Nullable
    PermissionRequest currentRequest;
    /**
     * Static so every reader created later, by any instance, gets the same listener.
     */
    private static @Nullable
    ImageReader.OnImageAvailableListener imageListener;

    FullDeviceScreenCapture(@NonNull MediaProjection projection) {
        virtualDisplay = createVirtualDisplay(projection);
    }

    /**
     * Drops the cached frame, closes the reader and releases the virtual display.
     */
    synchronized void destroy() {
        mostRecent = null;
        if (reader != null) {
            reader.close();
        }
        reader = null;
        virtualDisplay.release();
    }

    void setDisplay(@NonNull Display display) {
        // The reader is rebuilt only when the display id changes; a size change on the same
        // display is handled by reinitialiseReader.
        if (this.display == null || display.getDisplayId() != this.display.getDisplayId()) {
            this.display = display;
            if (reader != null) {
                reader.close();
            }
            reader = createReader(display);
            virtualDisplay.setSurface(reader.getSurface());
        }
    }

    @Nullable
    Bitmap capture(@NonNull Display display, float scaleFactor) {
        setDisplay(display);

        ImageReader reader = this.reader;
        if (reader == null) {
            return null;
        }

        // acquireLatestImage skips older queued frames and returns null when none arrived since
        // the last call.
        Image image = reader.acquireLatestImage();
        if (image != null) {
            Rect r = image.getCropRect();
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Rows may carry padding bytes. Example: width 1080, pixelStride 4, rowStride 4352
            // gives 32 bytes, so the bitmap is 1080 + 8 = 1088 pixels wide, matching the buffer
            // row for copyPixelsFromBuffer; the crop below removes the extra columns.
            int rowPadding = rowStride - pixelStride * image.getWidth();
            Bitmap rendered = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
            rendered.copyPixelsFromBuffer(buffer);

            Bitmap cropped = Bitmap.createBitmap(rendered, r.left, r.top, r.width(), r.height());
            // Closing the image returns its slot to the reader, which holds at most 2 images.
            image.close();
            mostRecent = ImageUtils.downscale(cropped, scaleFactor);
        }

        return mostRecent;
    }

    private VirtualDisplay createVirtualDisplay(@NonNull MediaProjection projection) {
        // Placeholder 10x10 at density 1 with no surface; createReader resizes it to real metrics
        // before any frame is read.
        return projection.createVirtualDisplay("quarara-virtual-display", 10, 10, 1, 0, null, null, null);
    }

    void setImageListener(ImageReader.OnImageAvailableListener listener) {
        ImageReader imageReader = reader;
        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(listener, null);
        }
        imageListener = listener;
    }

    private @NonNull
    ImageReader createReader(@NonNull Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int dpi = metrics.densityDpi;
        // The virtual display is resized before the reader is built, so both share the display's
        // real width, height and density.
        virtualDisplay.resize(width, height, dpi);
        ImageReader r = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        r.setOnImageAvailableListener(imageListener, null);
        return r;
    }

    /**
     * Does nothing until setDisplay has picked a display and built a reader.
     */
    void reinitialiseReader() {
        ImageReader reader = this.reader;
        if (display != null && reader != null) {
            reader.close();
            this.reader = createReader(display);
            this.reader.setOnImageAvailableListener(imageListener, null);
            virtualDisplay.setSurface(this.reader.getSurface());
        }
    }

    /**
     * Only one request may be in flight. A call made while one is pending is dropped and its
     * callback is never invoked. With no activity, the callback gets RESULT_CANCELED, which the
     * caller treats as not granted.
     */
    static void requestPermission(@Nullable Activity activity, @NonNull final Callback<Integer, Intent> callback) {
        if (currentRequest != null) {
            Log.w("QuararaIO", "Full screen request still in progress. Skipping new request.");
            return;
        }

        if (activity == null) {
            Log.w("QuararaIO", "No activity to attach full device request to. Cancelling request.");
            callback.call(Activity.RESULT_CANCELED, null);
        } else {
            Log.i("QuararaIO", "Requesting full device screen access");

            // The wrapper clears currentRequest before forwarding, so the caller's callback may
            // start a new request.
            currentRequest = new PermissionRequest().callback(new Callback<Integer, Intent>() {
                @Override
                public void call(@Nullable Integer code, @Nullable Intent data) {
                    Log.i("QuararaIO", "Full device screen request completed " + code);
                    currentRequest = null;
                    callback.call(code, data);
                }
            });

            FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
            fragmentTransaction.add(currentRequest, "quarara-get-media-permission");
            // commitAllowingStateLoss lets the fragment be added even after the activity has saved
            // its state.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Public static with a no-argument constructor so the framework can recreate it with the
     * activity; such a recreated instance has no callback until onAttach fills it.
     */
    public static class PermissionRequest extends Fragment {
        private @Nullable
        Callback<Integer, Intent> callback;

        @NonNull
        PermissionRequest callback(@NonNull Callback<Integer, Intent> callback) {
            this.callback = callback;
            return this;
        }

        @Override
        public void onAttach(@NonNull Activity activity) {
            super.onAttach(activity);
            if (callback == null && currentRequest != null) {
                // Restored with a recreated activity: the pending request's callback answers for it.
                callback = currentRequest.callback;
            }

            MediaProjectionManager mgr = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (mgr != null) {
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(mgr.createScreenCaptureIntent(), 1);
            } else {
                if (callback != null) {
                    callback.call(Activity.RESULT_CANCELED, null);
                    callback = null;
                }
                remove();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 1) {
                if (callback != null) {
                    callback.call(resultCode, data);
                    callback = null;
                }
                remove();
            }
        }

        /**
         * Clearing the callback here makes sure a result is delivered at most once per fragment.
         */
        private void remove() {
            if (getActivity() != null) {
                getActivity().getFragmentManager()
                        .beginTransaction()
                        .remove(this)
                        .commitAllowingStateLoss();
            }
            callback = null;
        }
    }
}
