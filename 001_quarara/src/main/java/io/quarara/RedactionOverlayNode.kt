/*
 * Base node for redaction overlays, plus a composable that ties one to its window and lifecycle:
 * it records the window id, registers the node with RedactionComposeImpl while in composition, and
 * copies lifecycle target states into the node until disposal.
 */
package io.quarara

import android.view.View
import android.view.WindowId
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A node that may draw a redaction overlay; [onAttached] is told when it attaches, and the window
 * and lifecycle state it lives in are kept for the capture side.
 */
abstract class RedactionOverlayNode(private val onAttached: (RedactionOverlayNode) -> Unit) : Modifier.Node() {
    private var windowId: WindowId? = null
    /**
     * Null until the first lifecycle event reaches the observer set up in SetUpLifecycleTracker.
     */
    private var targetState: Lifecycle.State? = null

    override fun onAttach() {
        super.onAttach()
        onAttached(this)
    }

    abstract fun needsRedactionOverlay(): Boolean

    fun getWindowId(): WindowId? = windowId

    fun setWindowId(windowId: WindowId?) {
        this.windowId = windowId
    }

    fun getTargetState(): Lifecycle.State? = targetState

    fun setTargetState(targetState: Lifecycle.State) {
        this.targetState = targetState
    }
}

@Composable
fun RedactionOverlayNode.SetUpLifecycleTracker(localView: View, lifecycleOwner: LifecycleOwner) {
    setWindowId(localView.windowId)


    // The key comes from this node's hash code, so both effects restart only when that key
    // changes, not on every recomposition.
    val effectKey = "quararaRedacted#${hashCode()}"

    LaunchedEffect(effectKey) {
        RedactionComposeImpl.startTracking(this@SetUpLifecycleTracker)
    }
    DisposableEffect(effectKey) {
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            setTargetState(event.targetState)
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        onDispose {
            // The observer is removed before stopTracking, so no target state is written after the
            // node stops being tracked.
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            RedactionComposeImpl.stopTracking(this@SetUpLifecycleTracker)
        }
    }
}
