/*
 * Marks a node for redaction: on attach and detach it adjusts a counter on the node from
 * getClosestParent, and it decides whether this node draws the overlay.
 */
package io.quarara

class RedactedModifierNode(onAttached: (RedactionOverlayNode) -> Unit) : RedactionOverlayNode(onAttached) {
    override fun onAttach() {
        super.onAttach()
        getClosestParent(this)?.also { with(UnredactionStateManager) { it.rememberRedactedNode() } }
    }

    override fun onDetach() {
        super.onDetach()
        getClosestParent(this)?.also { with(UnredactionStateManager) { it.forgetRedactedNode() } }
    }

    override fun needsRedactionOverlay(): Boolean {
        return when {
            UnredactionStateManager.isUnredactionEmpty() -> true
            else -> {
                val parent = getClosestParent(this)
                when {
                    parent == null -> true
                    // The overlay is drawn only when the parent is its own redactor; a null result
                    // or a redaction moved to another node means no overlay.
                    UnredactionStateManager.getRedactedBy(parent) == parent -> true
                    else -> false
                }
            }
        }
    }
}
