/*
 * Starts the SDK under Robolectric with native graphics and shows red and blue halves under a
 * white 60x60 dialog that dims what lies behind it by half. It then starts a session and lets one
 * second of looper time pass so the frame loop captures. Finally it prints the frame's size and
 * the colour names at three points.
 */
package io.quarara.examples

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.WindowManager
import io.quarara.QuararaIO
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Part 003: the SDK started in an app whose activity shows coloured views under a dim-behind
 * dialog; a session's frame loop captures the app's windows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameLoopExample {
    @Test
    fun run() {
        val quarara = QuararaIO.start(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.showColouredViews()
        Dialog(activity).apply {
            setContentView(View(activity).apply { setBackgroundColor(Color.WHITE) })
            window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window!!.setDimAmount(0.5f)
            window!!.setLayout(60, 60)
            show()
        }
        val session = quarara.startSession()
        // One second of clock time lets the session's frame ticks run before the last frame is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val frame = session.lastFrame()!!
        println("frame: ${frame.width}x${frame.height}")
        // Samples near the top-left corner, the middle of the top half and low in the bottom half;
        // `colourName` prints anything not exactly red, blue or white as hex, such as a dimmed
        // pixel.
        for ((x, y) in listOf(10 to 10, frame.width / 2 to frame.height / 4, frame.width / 2 to frame.height * 7 / 8)) {
            println("colour at ($x, $y): ${colourName(frame.getPixel(x, y))}")
        }
        // Stops the SDK so its loop ends before the process exits.
        quarara.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) = runUnderRobolectric(FrameLoopExample::class.java)
    }
}
