/*
 * Robolectric tests of full-device capture, where a session switched to full device asks for
 * consent through a shadowed system dialog and, on a yes, takes frames from a media projection's
 * virtual display instead of the app's own windows. The fixture starts the SDK, shows a coloured
 * activity and adds a green 40x40 SDK overlay. That overlay marks where a frame came from, because
 * only the device screen includes it. The helpers drive the main looper in a set order:
 * `fullDeviceSession` switches a new session on and `answer` replies to the dialog. `nextFrame`
 * then runs a tick, mirrors the screen and runs another tick before reading the frame.
 */
package io.quarara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import io.quarara.stubs.ShadowMediaProjection;
import io.quarara.stubs.ShadowMediaProjectionManager;
import io.quarara.stubs.ShadowProjectionImageReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The three stub shadows put the consent dialog, the virtual displays and screen mirroring under
 * test control, and native graphics makes drawn pixels real so their colours can be read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowMediaProjectionManager.class, ShadowMediaProjection.class, ShadowProjectionImageReader.class})
public class FullDeviceCaptureTest {
    private QuararaIO quarara;
    private Activity activity;

    @Before
    public void setUp() {
        quarara = QuararaIO.start(RuntimeEnvironment.getApplication());
        activity = FrameLoopTest.colouredActivity();
        // The SDK's own overlay: app frames leave it out, the device's screen shows it.
        QuararaOverlay overlay = new QuararaOverlay(activity);
        overlay.setBackgroundColor(Color.GREEN);
        // A 40x40 window with no flags and a default format; the tests read pixel (5, 5), which
        // lies inside it, to tell a device frame (green) from an app frame.
        activity.getWindowManager().addView(overlay, new WindowManager.LayoutParams(
                40, 40, WindowManager.LayoutParams.TYPE_APPLICATION, 0, 0));
        // Lets the added window and the activity lay out before any test starts switching
        // sessions.
        idle();
    }

    @After
    public void tearDown() {
        quarara.stop();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving the clock, so anything
        // posted with a delay still waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the system's capture dialog that the SDK opened. */
    private void answer(int resultCode) {
        // Taking the next started-for-result request removes it, so a later call returns null
        // unless the SDK opened another dialog, which the switch-back test relies on.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShadowMediaProjectionManager.PERMISSION_DIALOG, request.intent.getComponent());
        assertEquals(1, request.requestCode);
        // Delivers the user's answer with an empty data Intent, then idles so the SDK's result
        // handling and any projection start run before the caller asserts.
        shadowOf(activity).receiveResult(request.intent, resultCode, new Intent());
        idle();
    }

    private Session fullDeviceSession(int answer) {
        Session session = quarara.startSession();
        // The idle after switching lets the SDK post its dialog request before `answer` looks for
        // it.
        session.fullDevice(true, null);
        idle();
        answer(answer);
        return session;
    }

    /** A tick sizes the projection's reader to the display, the screen is mirrored, and a tick reads it. */
    private static Bitmap nextFrame(Session session) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FrameLoopManager.FRAME_INTERVAL_MS));
        ShadowMediaProjection.mirrorScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FrameLoopManager.FRAME_INTERVAL_MS));
        return session.lastFrame();
    }

    @Test
    public void capturesTheDeviceThroughTheGrantedProjection() {
        Session session = fullDeviceSession(Activity.RESULT_OK);

        // A granted request leaves the switch on and exactly one live virtual display.
        assertTrue(session.fullDevice());
        assertEquals(1, ShadowMediaProjection.liveDisplays().size());
        Bitmap frame = nextFrame(session);
        // (5, 5) is inside the green overlay, so green proves the frame is the device screen; the
        // middle of the top quarter and a point at seven eighths of the height check the red top
        // and blue bottom of the coloured activity.
        assertEquals(Color.GREEN, frame.getPixel(5, 5));
        assertEquals(Color.RED, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 4));
        assertEquals(Color.BLUE, frame.getPixel(frame.getWidth() / 2, frame.getHeight() * 7 / 8));
    }

    @Test
    public void refusalSwitchesFullDeviceOff() {
        Session session = fullDeviceSession(Activity.RESULT_CANCELED);

        // A refusal turns the switch back off, creates no display, and frames again come from the
        // app, which leaves out the overlay, so (5, 5) is not green.
        assertFalse(session.fullDevice());
        assertTrue(ShadowMediaProjection.liveDisplays().isEmpty());
        assertNotEquals(Color.GREEN, nextFrame(session).getPixel(5, 5));
    }

    @Test
    public void switchingOffStopsTheProjectionAndSwitchingOnReusesTheGrant() {
        Session session = fullDeviceSession(Activity.RESULT_OK);

        // Switching off releases the virtual display at once, with no looper idle needed.
        session.fullDevice(false, null);
        assertTrue(ShadowMediaProjection.liveDisplays().isEmpty());
        assertNotEquals(Color.GREEN, nextFrame(session).getPixel(5, 5));

        session.fullDevice(true, null);
        idle();
        // No new dialog is started on the second switch-on, yet a display is live again, so the
        // grant from the first answer is kept within the session.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(1, ShadowMediaProjection.liveDisplays().size());
        assertEquals(Color.GREEN, nextFrame(session).getPixel(5, 5));
    }

    @Test
    public void launchesTheAppFirstWhenNoActivityIsInFront() {
        // Registers a MAIN/LAUNCHER activity so the app has something to launch, then pauses the
        // only activity so none is in front.
        ComponentName launcher = new ComponentName(activity, Activity.class);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        new Instrumentation().callActivityOnPause(activity);
        // Clears earlier starts so the next one read is the launch the SDK makes.
        shadowOf(activity.getApplication()).clearNextStartedActivities();

        Session session = quarara.startSession();
        session.fullDevice(true, null);
        Intent launch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(launcher, launch.getComponent());
        // The launch comes from the application rather than an activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK for starts from a non-activity context.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // One and a half seconds of clock time let the SDK's delayed request start the dialog,
        // which `answer` then finds on the same activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        answer(Activity.RESULT_OK);
        assertEquals(1, ShadowMediaProjection.liveDisplays().size());
    }

    @Test
    public void dropsARequestWhileOneIsPendingAndAnswersZeroWithoutAnActivity() {
        List<Integer> answers = new ArrayList<>();
        // The second request is made while the first is still unanswered; its callback adds 100 to
        // the code so any call from it would show up.
        FullDeviceScreenCapture.requestPermission(activity, (code, data) -> answers.add(code));
        FullDeviceScreenCapture.requestPermission(activity, (code, data) -> answers.add(100 + code));
        idle();
        answer(Activity.RESULT_OK);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Only the first callback heard the answer, and only one dialog was started, so the
        // overlapping request was dropped rather than queued.
        assertEquals(List.of(Activity.RESULT_OK), answers);

        // With no activity the callback runs at once, before any idle, with 0, the value of
        // `Activity.RESULT_CANCELED`.
        FullDeviceScreenCapture.requestPermission(null, (code, data) -> answers.add(code));
        assertEquals(List.of(Activity.RESULT_OK, 0), answers);
    }

    @Test
    public void aRequestRestoredWithItsRecreatedActivityStillAnswers() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        List<Integer> answers = new ArrayList<>();
        FullDeviceScreenCapture.requestPermission(controller.get(), (code, data) -> answers.add(code));
        idle();
        // Recreation replaces the activity while the dialog is pending; `answer` must find the
        // request and deliver the result on the new instance.
        activity = controller.recreate().get();
        answer(Activity.RESULT_OK);
        // The result reaching the new instance still calls the callback given with the old one.
        assertEquals(List.of(Activity.RESULT_OK), answers);

        // A fresh request on the recreated activity opens a dialog and is answered, so the first
        // answer cleared the pending state.
        FullDeviceScreenCapture.requestPermission(activity, (code, data) -> answers.add(code));
        idle();
        answer(Activity.RESULT_CANCELED);
        assertEquals(List.of(Activity.RESULT_OK, Activity.RESULT_CANCELED), answers);
    }

    @Test
    public void rebuildsTheReaderWhenTheDisplayChanges() {
        Session session = fullDeviceSession(Activity.RESULT_OK);
        // The frame width is 160 on the default display; after the display changes to 200dp wide
        // it must become 100, so the reader is rebuilt to the new size.
        assertEquals(160, nextFrame(session).getWidth());

        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w200dp-h300dp");
        // Lets the display-change listener run before the next frame tick.
        idle();

        assertEquals(100, nextFrame(session).getWidth());
    }

    @Test
    public void theSessionsEndStopsTheProjectionAndForgetsTheGrant() {
        // Ending the session releases the projection's display.
        fullDeviceSession(Activity.RESULT_OK).end();

        assertTrue(ShadowMediaProjection.liveDisplays().isEmpty());
        // `fullDeviceSession` asserts through `answer` that a dialog opens, so a new session after
        // an ended one must ask for consent again.
        fullDeviceSession(Activity.RESULT_OK);
        assertEquals(1, ShadowMediaProjection.liveDisplays().size());
    }

    @Test
    public void aSessionSwitchedToFullDeviceAfterAnEndedOneIsCapturedToo() {
        // A manager built on its own rather than through the SDK entry point, shared by two
        // sessions made directly from it.
        FullDeviceCaptureManager manager = new FullDeviceCaptureManager(activity.getApplication(), new FrameLoopManager(activity.getApplication()));
        // A fresh activity in front is where the dialog must open, and it is the one `answer`
        // reads.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < 2; i++) {
            Session session = new Session(List.of(manager));
            session.fullDevice(true, null);
            idle();
            answer(Activity.RESULT_OK);
            // Each pass, including the one after the first session ended, must get consent and a
            // live display.
            assertEquals(1, ShadowMediaProjection.liveDisplays().size());
            session.end();
        }
        // Releases the manager, which no SDK stop covers here.
        manager.cleanup();
    }
}
