// Stand-in for a MediaProjection of the device's screen-capture service (Robolectric has none): its
// virtual displays are real Robolectric virtual displays, and, as the system does, it puts the app's
// current screen into their surfaces, here when the host calls mirrorScreen().
package io.quarara.stubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.HardwareRenderer;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private static final List<VirtualDisplay> virtualDisplays = new ArrayList<>();

    private final List<VirtualDisplay> ownDisplays = new ArrayList<>();

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        DisplayManager displayManager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        VirtualDisplay display = displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
        ownDisplays.add(display);
        virtualDisplays.add(display);
        return display;
    }

    /**
     * Stopping a projection on Android tells its registered MediaProjection.Callback through
     * onStop(). This stub calls no callback: it only releases the displays this projection
     * created.
     */
    @Implementation
    protected void stop() {
        for (VirtualDisplay display : ownDisplays) {
            display.release();
            virtualDisplays.remove(display);
        }
        ownDisplays.clear();
    }

    /** The projections' virtual displays that have not been stopped. */
    public static List<VirtualDisplay> liveDisplays() {
        return new ArrayList<>(virtualDisplays);
    }

    /**
     * Puts the app's current screen, every attached window of the default display at its place,
     * into the surface of each live virtual display, as one new frame.
     */
    public static void mirrorScreen() {
        Display screen = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY);
        for (VirtualDisplay display : liveDisplays()) {
            Surface surface = display.getSurface();
            if (surface == null || !surface.isValid()) {
                continue;
            }
            int width = display.getDisplay().getWidth();
            int height = display.getDisplay().getHeight();
            Bitmap screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screenshot);
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                if (window.isAttachedToWindow() && window.getDisplay().getDisplayId() == screen.getDisplayId()) {
                    int[] location = new int[2];
                    window.getLocationOnScreen(location);
                    canvas.save();
                    canvas.translate(location[0], location[1]);
                    window.draw(canvas);
                    canvas.restore();
                }
            }
            post(screenshot, surface);
            ShadowProjectionImageReader.framePosted(surface);
        }
    }

    private static void post(Bitmap frame, Surface surface) {
        RenderNode node = new RenderNode("quarara-stub-mirror");
        node.setPosition(0, 0, frame.getWidth(), frame.getHeight());
        RecordingCanvas canvas = node.beginRecording();
        canvas.drawBitmap(frame, 0, 0, null);
        node.endRecording();
        HardwareRenderer renderer = new HardwareRenderer();
        renderer.setSurface(surface);
        renderer.setContentRoot(node);
        renderer.createRenderRequest().syncAndDraw();
        renderer.destroy();
    }

    @Resetter
    public static void reset() {
        virtualDisplays.clear();
    }
}
