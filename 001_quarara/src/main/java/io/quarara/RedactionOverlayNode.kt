package io.quarara

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

@Composable
fun RedactionOverlayNode.SetUpLifecycleTracker(localView: View, lifecycleOwner: LifecycleOwner) {
    setWindowId(localView.windowId)


    // The key depends only on this node's hash, so both effects survive recomposition and restart
    // only for a different node.
    val effectKey = "quararaRedacted#${hashCode()}"

    LaunchedEffect(effectKey) {
        RedactionComposeImpl.startTracking(this@SetUpLifecycleTracker)
    }
    DisposableEffect(effectKey) {
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            setTargetState(event.targetState)
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Undoes the observer and the tracking started above, so leaving composition leaves
        // nothing registered.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            RedactionComposeImpl.stopTracking(this@SetUpLifecycleTracker)
        }
    }
}
