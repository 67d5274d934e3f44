/*
 * Robolectric tests that compose small trees in an ImageComposeScene, giving them a real View and
 * a resumed lifecycle owner, then check what RedactionComposeImpl tracks and what
 * UnredactionStateManager reports. A Probe placed right after each quararaSelector records that
 * exact SelectorModifierNode under its name, so assertions compare node instances rather than
 * names. Each scene is rendered twice, because quararaRedacted only learns of its node when the
 * node attaches, and the lifecycle tracker is set up on a later composition.
 */
package io.quarara

import android.app.Activity
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RedactionTest {
    private val selectors = mutableMapOf<String, SelectorModifierNode>()
    private val scenes = mutableListOf<ImageComposeScene>()

    private class Host : LifecycleOwner {
        // createUnsafe builds a registry without main-thread checks; it starts RESUMED, so tracked
        // nodes report RESUMED as their target state.
        override val lifecycle = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
    }

    /** Records the selector of the composable it is put on, as the capture side would find it. */
    private data class Probe(val found: (SelectorModifierNode) -> Unit) : ModifierNodeElement<Modifier.Node>() {
        override fun create() = object : Modifier.Node() {
            override fun onAttach() {
                // The Probe comes after quararaSelector in the same chain, so the closest parent
                // found from it is that selector.
                getClosestParent(this)?.let(found)
            }
        }

        override fun update(node: Modifier.Node) {}
    }

    private fun selector(name: String) =
        Modifier.quararaSelector(name).then(Probe { selectors[name] = it })

    private fun compose(content: @Composable () -> Unit): ImageComposeScene {
        // The decor view of a set-up activity stands in as LocalView, which ImageComposeScene does
        // not provide.
        val view: View = Robolectric.buildActivity(Activity::class.java).setup().get().window.decorView
        val host = Host()
        return ImageComposeScene(200, 200) {
            CompositionLocalProvider(LocalView provides view, LocalLifecycleOwner provides host) { content() }
        }.also {
            // Kept so tearDown can close the scene and take its nodes out of composition.
            scenes.add(it)
            it.render()
            it.render()
        }
    }

    @After
    fun tearDown() {
        scenes.forEach { it.close() }
    }

    @Composable
    private fun Card(withUnredacted: Boolean) {
        // Card is the redacted root; Column, the optional Unredacted box and Plain all lie below
        // it.
        Box(selector("Card").quararaRedacted()) {
            Column(selector("Column")) {
                if (withUnredacted) {
                    Box(selector("Unredacted").quararaUnredacted().size(10.dp))
                }
                Box(selector("Plain").size(10.dp))
            }
        }
    }

    private fun tracked(name: String) =
        RedactionComposeImpl.getTrackedNodes().single { getClosestParent(it) == selectors[name] }

    @Test
    fun tracksRedactedNodesWithTheirOverlayDecision() {
        compose {
            Card(withUnredacted = true)
            Box(selector("Other").quararaRedacted())
        }

        // One tracked node for each quararaRedacted, here Card and Other.
        assertEquals(2, RedactionComposeImpl.getTrackedNodes().size)
        // Card holds an unredacted descendant, so it needs no overlay, while Other, with none,
        // does.
        assertFalse(tracked("Card").needsRedactionOverlay())
        assertTrue(tracked("Other").needsRedactionOverlay())
        assertEquals(Lifecycle.State.RESUMED, tracked("Card").getTargetState())
        // With an unredacted sibling present, Plain is reported as redacted by its own selector,
        // and Unredacted by none.
        assertEquals(selectors["Plain"], UnredactionStateManager.getRedactedBy(selectors.getValue("Plain")))
        assertNull(UnredactionStateManager.getRedactedBy(selectors.getValue("Unredacted")))
    }

    @Test
    fun withNothingUnredactedEveryRedactedNodeOverlays() {
        compose {
            Card(withUnredacted = false)
            Box(selector("Other").quararaRedacted())
        }

        assertTrue(UnredactionStateManager.isUnredactionEmpty())
        assertTrue(RedactionComposeImpl.getTrackedNodes().all { it.needsRedactionOverlay() })
        // With nothing unredacted, Plain falls back to Card, the redacted selector above it.
        assertEquals(selectors["Card"], UnredactionStateManager.getRedactedBy(selectors.getValue("Plain")))
    }

    @Test
    fun leavingCompositionBalancesCountersAndStopsTracking() {
        var shown by mutableStateOf(true)
        val scene = compose {
            if (shown) Card(withUnredacted = true)
        }
        val card = selectors.getValue("Card")
        // One attached redacted node has Card as its closest parent.
        assertEquals(1, card.isRedactedCounter)
        assertFalse(UnredactionStateManager.isUnredactionEmpty())

        shown = false
        // The second render lets the composition that follows the change settle, as in compose.
        scene.render()
        scene.render()

        assertEquals(0, card.isRedactedCounter)
        assertTrue(UnredactionStateManager.isUnredactionEmpty())
        assertTrue(RedactionComposeImpl.getTrackedNodes().isEmpty())
        // A further forget on a selector already at zero leaves it at 0, not -1.
        with(UnredactionStateManager) { card.forgetRedactedNode() }
        assertEquals(0, card.isRedactedCounter)
    }
}
