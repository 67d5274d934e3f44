/*
 * `switchToFullDevice` is the shared sequence: it switches on with a printing callback and ticks
 * so the dialog is started. It then answers the dialog through the shadow activity, ticks again
 * and prints the session's switch and the number of live projection displays. The first session
 * answers yes, mirrors the screen and prints its frame's size and the colours of its top and
 * bottom halves. The second session answers no. `run` sets `activity` before any switch because
 * the sequence reads dialogs from it.
 */
package io.quarara.examples

import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.quarara.QuararaIO
import io.quarara.Session
import io.quarara.stubs.ShadowMediaProjection
import io.quarara.stubs.ShadowMediaProjectionManager
import io.quarara.stubs.ShadowProjectionImageReader
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Part 003: a session switched to full device; the user says yes to the capture dialog, so frames
 * come from the media projection; a second session's dialog is answered no.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowMediaProjectionManager::class, ShadowMediaProjection::class, ShadowProjectionImageReader::class])
class FullDeviceExample {
    private lateinit var activity: Activity

    /**
     * Each tick advances the main looper by one second of clock time, running everything due in
     * that span.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun switchToFullDevice(session: Session, answer: Int) {
        session.fullDevice(true) { _, on -> println("callback told: full device $on") }
        tick()
        // Reading the next started-for-result request removes it, so each switch sees the dialog
        // it just caused.
        val dialog = shadowOf(activity).nextStartedActivityForResult
        println("capture dialog shown: ${dialog.intent.component?.className}, answered ${if (answer == Activity.RESULT_OK) "yes" else "no"}")
        // Delivers the chosen answer with an empty data Intent; the following tick lets the SDK
        // act on it.
        shadowOf(activity).receiveResult(dialog.intent, answer, Intent())
        tick()
        println("full device: ${session.fullDevice()}, projection displays: ${ShadowMediaProjection.liveDisplays().size}")
    }

    @Test
    fun run() {
        val quarara = QuararaIO.start(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.showColouredViews()

        val first = quarara.startSession()
        switchToFullDevice(first, Activity.RESULT_OK)
        // The frame only shows the device screen after the screen is mirrored into the virtual
        // display and a tick reads it.
        ShadowMediaProjection.mirrorScreen()
        tick()
        val frame = first.lastFrame()!!
        println("frame from the projection's virtual display: ${frame.width}x${frame.height}, " +
            "top ${colourName(frame.getPixel(frame.width / 2, frame.height / 4))}, " +
            "bottom ${colourName(frame.getPixel(frame.width / 2, frame.height * 7 / 8))}")

        val second = quarara.startSession()
        switchToFullDevice(second, Activity.RESULT_CANCELED)
        // Stops the SDK with the second session still open.
        quarara.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) = runUnderRobolectric(FullDeviceExample::class.java)
    }
}
