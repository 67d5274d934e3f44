/*
 * Composes a column of redaction-marked boxes in an offscreen scene. The scene gets an Activity's
 * decor view as `LocalView` and a resumed lifecycle owner. The example then prints what the
 * redaction side tracks: for each tracked node, its nearest selector's name, whether it needs an
 * overlay, its window id and its target lifecycle state. For each named selector it prints the
 * selector that redacts it. `selector()` chains `quararaSelector` with `FindSelector`, whose node
 * looks up the closest selector when attached and files it by name, so the map holds the selector
 * nodes the lookup finds.
 */
package io.quarara.examples

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import io.quarara.RedactionComposeImpl
import io.quarara.SelectorModifierNode
import io.quarara.UnredactionStateManager
import io.quarara.getClosestParent
import io.quarara.quararaRedacted
import io.quarara.quararaSelector
import io.quarara.quararaUnredacted
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Part 001: a redacted card holding an unredacted line and a plain one, beside a second redacted
 * composable, composed under Robolectric with a real View and a lifecycle owner as its host.
 */
@RunWith(RobolectricTestRunner::class)
class RedactionExample {
    /**
     * Insertion order is kept, so selectors print in the order first recorded; a repeated name
     * replaces the node but keeps its place.
     */
    private val selectors = linkedMapOf<String, SelectorModifierNode>()

    /** Finds the selector of the composable it is put on, as the capture side would. */
    private data class FindSelector(val found: (SelectorModifierNode) -> Unit) : ModifierNodeElement<Modifier.Node>() {
        override fun create() = object : Modifier.Node() {
            override fun onAttach() {
                // The lookup starts from this node once it is attached; a null result records
                // nothing.
                getClosestParent(this)?.let(found)
            }
        }

        // The node keeps the `found` of the element that created it, so an update changes nothing.
        override fun update(node: Modifier.Node) {}
    }

    /**
     * The selector found is filed under the same name given to `quararaSelector`.
     */
    private fun selector(name: String) = Modifier.quararaSelector(name).then(FindSelector { selectors[name] = it })

    @Test
    fun run() {
        // A set-up activity's decor view gives the composition a real View attached to a window.
        val view = Robolectric.buildActivity(Activity::class.java).setup().get().window.decorView
        val host = object : LifecycleOwner {
            // `createUnsafe` skips the registry's main-thread checks, and the owner is resumed
            // from the start.
            override val lifecycle = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        val scene = ImageComposeScene(200, 200) {
            CompositionLocalProvider(LocalView provides view, LocalLifecycleOwner provides host) {
                Column {
                    Box(selector("Card").quararaRedacted()) {
                        Column(selector("CardContent")) {
                            Box(selector("UnredactedLine").quararaUnredacted().size(10.dp))
                            Box(selector("PlainLine").size(10.dp))
                        }
                    }
                    Box(selector("Secret").quararaRedacted().size(10.dp))
                }
            }
        }
        scene.render()
        scene.render()

        // Reads the nodes tracked by the Compose redaction implementation after both renders.
        for (node in RedactionComposeImpl.getTrackedNodes()) {
            println(
                "tracked redacted node of ${getClosestParent(node)?.name}: needsRedactionOverlay=${node.needsRedactionOverlay()}, " +
                    "window=${node.getWindowId()}, lifecycle=${node.getTargetState()}"
            )
        }
        for ((name, selector) in selectors) {
            // A null result, meaning no selector redacts this one, prints as "nothing".
            println("$name is redacted by ${UnredactionStateManager.getRedactedBy(selector)?.name ?: "nothing"}")
        }
        // Closes the scene after all tracked state has been read.
        scene.close()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) = runUnderRobolectric(RedactionExample::class.java)
    }
}
