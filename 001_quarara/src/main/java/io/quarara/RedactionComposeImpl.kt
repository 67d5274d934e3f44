package io.quarara

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * The redaction overlay nodes in composition, for the capture side to read.
 */
object RedactionComposeImpl {
    private val trackedNodes = mutableSetOf<RedactionOverlayNode>()

    fun startTracking(node: RedactionOverlayNode) {
        synchronized(trackedNodes) { trackedNodes.add(node) }
    }

    fun stopTracking(node: RedactionOverlayNode) {
        synchronized(trackedNodes) { trackedNodes.remove(node) }
    }

    fun getTrackedNodes(): Set<RedactionOverlayNode> = synchronized(trackedNodes) { trackedNodes.toSet() }
}

/**
 * Hides this composable from capture; once its node has attached, it is tracked with its window
 * and lifecycle state while it stays in composition.
 */
@Composable
fun Modifier.quararaRedacted(): Modifier {
    var attachedNode by remember { mutableStateOf<RedactionOverlayNode?>(null) }
    attachedNode?.SetUpLifecycleTracker(LocalView.current, LocalLifecycleOwner.current)
    val onAttached = remember { { node: RedactionOverlayNode -> attachedNode = node } }
    return this then RedactedElement(onAttached)
}

/**
 * Keeps this composable visible inside a redacted one.
 */
fun Modifier.quararaUnredacted(): Modifier = this then UnredactedElement

private data class RedactedElement(val onAttached: (RedactionOverlayNode) -> Unit) : ModifierNodeElement<RedactedModifierNode>() {
    override fun create() = RedactedModifierNode(onAttached)

    override fun update(node: RedactedModifierNode) {}
}

private data object UnredactedElement : ModifierNodeElement<UnredactedModifierNode>() {
    override fun create() = UnredactedModifierNode()

    override fun update(node: UnredactedModifierNode) {}
}
