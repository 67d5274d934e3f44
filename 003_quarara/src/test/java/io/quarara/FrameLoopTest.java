/*
 * Robolectric tests with native graphics that start QuararaIO on the test application, show an
 * activity with a red upper half and a blue lower half, and read the frame a new session holds
 * after one frame interval. They check the frame's size and colours, that the SDK overlay and
 * windows on another display stay out of it, the darkening behind a dim-behind dialog, how
 * ImageUtils.downscale rounds, and that a zero-sized display gives no frame.
 */
package io.quarara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplayManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameLoopTest {
    private QuararaIO quarara;
    private Activity activity;

    @Before
    public void setUp() {
        // start returns any running instance; stop in tearDown clears it, so the next test begins
        // afresh.
        quarara = QuararaIO.start(RuntimeEnvironment.getApplication());
        activity = colouredActivity();
    }

    /** A started activity showing a red upper and a blue lower half. */
    static Activity colouredActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Both children have height 0 and weight 1, so each takes exactly half of the layout.
        layout.addView(coloured(activity, Color.RED), new LinearLayout.LayoutParams(-1, 0, 1));
        layout.addView(coloured(activity, Color.BLUE), new LinearLayout.LayoutParams(-1, 0, 1));
        activity.setContentView(layout);
        // Idling runs layout and drawing before anything is captured.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void tearDown() {
        quarara.stop();
    }

    static View coloured(Activity activity, int colour) {
        View view = new View(activity);
        view.setBackgroundColor(colour);
        return view;
    }

    private Bitmap frame() {
        Session session = quarara.startSession();
        // startSession posts the first tick at once, and idling for one interval runs at least
        // that capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FrameLoopManager.FRAME_INTERVAL_MS));
        return session.lastFrame();
    }

    private Display defaultDisplay() {
        return activity.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
    }

    @Test
    public void capturesTheActivityWhileASessionIsActive() {
        Bitmap frame = frame();

        assertNotNull(frame);
        Point size = new Point();
        defaultDisplay().getRealSize(size);
        // SCALE_FACTOR of 0.5 halves the width.
        assertEquals(size.x / 2, frame.getWidth());
        // A quarter of the height lies in the red half; seven eighths lies in the blue one.
        assertEquals(Color.RED, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 4));
        assertEquals(Color.BLUE, frame.getPixel(frame.getWidth() / 2, frame.getHeight() * 7 / 8));
    }

    @Test
    public void leavesOutTheOverlayAndOtherDisplays() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION);
        QuararaOverlay overlay = new QuararaOverlay(activity);
        overlay.setBackgroundColor(Color.GREEN);
        // A green app window on top of the activity; the unchanged colours below show it was left
        // out.
        activity.getWindowManager().addView(overlay, params);

        // A second display with a yellow window, which must not show up in the default display's
        // frame.
        int other = ShadowDisplayManager.addDisplay("w400dp-h800dp");
        Context otherDisplay = activity.createDisplayContext(activity.getSystemService(DisplayManager.class).getDisplay(other));
        View elsewhere = new View(otherDisplay);
        elsewhere.setBackgroundColor(Color.YELLOW);
        otherDisplay.getSystemService(WindowManager.class)
                .addView(elsewhere, new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap frame = frame();

        assertEquals(Color.RED, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 4));
        assertEquals(Color.BLUE, frame.getPixel(frame.getWidth() / 2, frame.getHeight() * 7 / 8));
    }

    @Test
    public void darkensWhatLiesBehindADimBehindWindow() {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(coloured(activity, Color.WHITE));
        dialog.getWindow().setDimAmount(0.6f);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The 20 by 20 dialog stays near the centre, so the sampled pixel shows only the dimmed
        // activity.
        dialog.getWindow().setLayout(20, 20);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap frame = frame();

        // A dim amount of 0.6 keeps 0.4 of each channel: red 255 becomes 102.
        assertEquals(Color.rgb(102, 0, 0), frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 4));
    }

    @Test
    public void downscalesByHalvingThenRoundsToTheConstraints() {
        Bitmap bitmap = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);

        Bitmap scaled = ImageUtils.downscale(bitmap, 0.2f, new Point(16, 8));

        // Halved twice to 250x150, then 0.8 gives 200 wide, rounded down to 192; the height
        // follows that scale to 115, rounded down to 112.
        assertEquals(192, scaled.getWidth());
        assertEquals(112, scaled.getHeight());
        assertEquals(Color.RED, scaled.getPixel(96, 56));
        // A factor of 2 keeps the 1000-pixel width instead of enlarging it.
        assertEquals(500, ImageUtils.downscale(bitmap, 2f).getWidth() / 2);
    }

    @Test
    public void takesNoFrameOfAZeroSizedDisplay() {
        // With zero width Screenshot returns null, and because only non-null frames are stored,
        // the session has none.
        shadowOf(defaultDisplay()).setRealWidth(0);

        assertNull(Screenshot.instance().capture(defaultDisplay(), 1f));
        assertNull(frame());
    }
}
