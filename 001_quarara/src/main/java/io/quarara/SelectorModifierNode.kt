package io.quarara

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.node.traverseAncestors

/**
 * The selector the compiler plugin injects into each composable's Modifier: its name, its test tag
 * and its attributes.
 */
fun Modifier.Companion.quararaSelector(
    name: String,
    testTag: String? = null,
    attributes: Map<String, String> = emptyMap(),
): Modifier = SelectorModifierElement(name, testTag, attributes)

data class SelectorModifierElement(
    val name: String,
    val testTag: String?,
    val attributes: Map<String, String>,
) : ModifierNodeElement<SelectorModifierNode>() {
    override fun create() = SelectorModifierNode(name, testTag, attributes)

    override fun update(node: SelectorModifierNode) {
        node.name = name
        node.testTag = testTag
        node.attributes = attributes
    }
}

class SelectorModifierNode(
    var name: String,
    var testTag: String?,
    var attributes: Map<String, String>,
) : Modifier.Node(), TraversableNode {
    /**
     * How many attached redacted nodes have this selector as their closest parent.
     */
    var isRedactedCounter = 0
    val isRedacted: Boolean get() = isRedactedCounter > 0

    override val traverseKey: Any get() = SelectorModifierNode

    companion object
}

/**
 * The nearest selector above the node: earlier in its own modifier chain, then in the parent
 * layouts; never the node itself.
 */
fun getClosestParent(node: DelegatableNode): SelectorModifierNode? {
    var parent: SelectorModifierNode? = null
    node.traverseAncestors(SelectorModifierNode) {
        parent = it as SelectorModifierNode
        false
    }
    return parent
}

/**
 * All the selectors above the node, nearest first.
 */
fun allParents(node: DelegatableNode): List<SelectorModifierNode> {
    val parents = mutableListOf<SelectorModifierNode>()
    node.traverseAncestors(SelectorModifierNode) {
        parents.add(it as SelectorModifierNode)
        true
    }
    return parents
}

/**
 * The node itself when it matches, else its nearest matching parent.
 */
fun getClosestMatching(
    node: SelectorModifierNode,
    predicate: (SelectorModifierNode) -> Boolean,
): SelectorModifierNode? = if (predicate(node)) node else allParents(node).firstOrNull(predicate)

/**
 * The node and its selector parents, nearest first, stopping before [ancestor].
 */
fun getSubtreeUpTo(node: SelectorModifierNode, ancestor: SelectorModifierNode): List<SelectorModifierNode> =
    (listOf(node) + allParents(node)).takeWhile { it != ancestor }
