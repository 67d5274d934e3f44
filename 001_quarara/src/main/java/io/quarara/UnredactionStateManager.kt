/*
 * Holds the global redaction state: explicitly unredacted nodes, their projection onto parents,
 * and per-node redaction counters, and resolves which node redacts a given node.
 */
package io.quarara

object UnredactionStateManager {
    private val unredactedNodes: MutableSet<SelectorModifierNode> = mutableSetOf()
    /**
     * Each attached, explicitly unredacted node plus everything allParents returns for it; only
     * recalculateUnredaction rebuilds it.
     */
    private val unredactedProjection: MutableSet<SelectorModifierNode> = mutableSetOf()

    fun isUnredactionEmpty() = unredactedNodes.isEmpty()

    fun SelectorModifierNode.rememberUnredactedNode() {
        // Set add returns false for a duplicate, so adding the same node again skips the rebuild.
        if (unredactedNodes.add(this)) {
            recalculateUnredaction()
        }
    }

    fun SelectorModifierNode.forgetUnredactedNode() {
        if (unredactedNodes.remove(this)) {
            recalculateUnredaction()
        }
    }

    private fun recalculateUnredaction() {
        unredactedProjection.clear()
        unredactedNodes.forEach { u ->
            if (u.isAttached) {
                unredactedProjection.add(u)
                unredactedProjection.addAll(allParents(u))
            }
        }
    }

    private fun SelectorModifierNode.isUnredacted(): Boolean {
        return unredactedProjection.contains(this)
    }
    private fun SelectorModifierNode.isUnredactedExplicitly(): Boolean {
        return unredactedNodes.contains(this)
    }

    fun SelectorModifierNode.rememberRedactedNode() {
        isRedactedCounter += 1
    }

    fun SelectorModifierNode.forgetRedactedNode() {
        // Clamped at zero, so an extra forget leaves the counter at zero.
        if (isRedactedCounter > 0) {
            isRedactedCounter -= 1
        }
    }

    private fun getProjectedRedaction(node: SelectorModifierNode): SelectorModifierNode? {
        val closest = getClosestMatching(node) { n: SelectorModifierNode -> n.isRedacted || n.isUnredactedExplicitly() }
        // If the closest match is explicitly unredacted rather than redacted, the nearer
        // unredaction cancels the redaction and null is returned.
        return if (closest?.isRedacted == true) closest else null
    }

    internal fun getRedactedBy(node: SelectorModifierNode): SelectorModifierNode? {
        if (node.isUnredacted()) {
            return null
        }

        val projectedRedaction = getProjectedRedaction(node) ?: return null

        // see if we have unredacted node in between that could move redaction
        // further down the hierarchy to the unredacted node
        val allParentsUpToRedaction = getSubtreeUpTo(node, projectedRedaction)
        // A node on the path whose direct parent is unredacted takes over the redaction from
        // projectedRedaction.
        val movedRedaction =
            allParentsUpToRedaction.find {
                // The first path node whose direct parent is in the projection is returned in
                // place of projectedRedaction.
                val directParent = getClosestParent(it)
                directParent != null && directParent.isUnredacted()
            }

        return movedRedaction ?: projectedRedaction
    }
}
