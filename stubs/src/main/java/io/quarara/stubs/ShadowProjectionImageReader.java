// Stand-in for the buffer queue between a projection's virtual display and an ImageReader: Robolectric's
// native ImageReader hands out an image on every request, so acquireLatestImage() would never
// end; here an image is there only once ShadowMediaProjection has posted a frame to its surface.
package io.quarara.stubs;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNativeImageReader;

import java.util.Map;
import java.util.WeakHashMap;

@Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowProjectionImageReader extends ShadowNativeImageReader {
    private static final Map<Surface, ShadowProjectionImageReader> readers = new WeakHashMap<>();

    @RealObject
    private ImageReader reader;
    private boolean framePending;

    @Override
    @Implementation
    protected Surface getSurface() {
        Surface surface = super.getSurface();
        synchronized (readers) {
            readers.put(surface, this);
        }
        return surface;
    }

    @Implementation
    protected Image acquireLatestImage() {
        if (!framePending) {
            return null;
        }
        framePending = false;
        return reader.acquireNextImage();
    }

    static void framePosted(Surface surface) {
        synchronized (readers) {
            ShadowProjectionImageReader reader = readers.get(surface);
            if (reader != null) {
                reader.framePending = true;
            }
        }
    }

    @Resetter
    public static void reset() {
        synchronized (readers) {
            readers.clear();
        }
    }
}
