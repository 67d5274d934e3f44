package io.quarara.examples

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

/** Runs an example that Robolectric hosts, then ends the process, which Robolectric's threads keep up. */
fun runUnderRobolectric(example: Class<*>) {
    val result = JUnitCore.runClasses(example)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** An activity showing a red and a blue half. */
fun Activity.showColouredViews() {
    fun coloured(colour: Int) = View(this).apply { setBackgroundColor(colour) }
    setContentView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(coloured(Color.RED), LinearLayout.LayoutParams(-1, 0, 1f))
        addView(coloured(Color.BLUE), LinearLayout.LayoutParams(-1, 0, 1f))
    })
}

fun colourName(colour: Int) = when (colour) {
    Color.RED -> "red"
    Color.BLUE -> "blue"
    Color.WHITE -> "white"
    else -> String.format("#%08X", colour)
}
