/*
 * Marks a node as unredacted by adding the node from getClosestParent to UnredactionStateManager's
 * explicit set on attach, and removing it on detach.
 */
package io.quarara

import androidx.compose.ui.Modifier

class UnredactedModifierNode : Modifier.Node() {
    override fun onAttach() {
        super.onAttach()
        getClosestParent(this)?.also { with(UnredactionStateManager) { it.rememberUnredactedNode() } }
    }

    override fun onDetach() {
        super.onDetach()
        getClosestParent(this)?.also { with(UnredactionStateManager) { it.forgetUnredactedNode() } }
    }
}
