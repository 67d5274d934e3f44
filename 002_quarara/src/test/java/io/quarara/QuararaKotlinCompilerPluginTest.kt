/*
 * Compiles the screen sample with the Compose compiler and this plugin through compileSample, runs
 * Screen(), and compares the Modifier each Item call received, as its toString, with the
 * SelectorModifierElement the plugin should inject. The tests vary the plugin options to check
 * injection, duplicate handling, which selector sources are read and default attributes.
 */
package io.quarara

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class QuararaKotlinCompilerPluginTest {
    /**
     * The sample covers a function with more than 32 parameters, a missing modifier, testTag,
     * semantics, an explicit quararaSelector and a tag built by a safe call.
     */
    private val screen = """
        package sample

        import androidx.compose.runtime.Composable
        import androidx.compose.ui.Modifier
        import androidx.compose.ui.platform.testTag
        import androidx.compose.ui.semantics.contentDescription
        import androidx.compose.ui.semantics.semantics
        import androidx.compose.ui.semantics.testTag
        import io.quarara.quararaSelector

        // The modifier is parameter 33: Compose puts its default flag at bit 2 of ${'$'}default1.
        @Composable
        fun Wide(${(0..32).joinToString { "p$it: Int = 0" }}, modifier: Modifier = Modifier) {
            Item("wide", modifier)
        }

        @Composable
        fun Screen() {
            val label: String? = "safe"
            Wide()
            Item("missing")
            Item("tagged", Modifier.testTag("tag"))
            Item("semantics", Modifier.semantics { testTag = "semanticsTag"; contentDescription = "described" })
            Item("own", Modifier.quararaSelector("Own"))
            Item("safe", Modifier.testTag(label?.uppercase() ?: "none"))
        }
    """

    /**
     * The data class toString of the element injected for Item, with attributes given as the map's
     * inner text, such as "team=payments, screen=main".
     */
    private fun selector(testTag: String? = null, attributes: String = "") =
        "SelectorModifierElement(name=Item, testTag=$testTag, attributes={$attributes})"

    @Test
    fun injectsSelectorsWhileCompiling() {
        val received = compileSample(screen).receivedModifiers()

        // The default argument is replaced and its $default bit cleared, so the callee gets it.
        assertEquals(selector(), received["missing"])
        // A combined modifier prints as [outer, inner]: Item's selector comes first, then the
        // modifier Wide got from its own call site.
        assertEquals("[${selector()}, SelectorModifierElement(name=Wide, testTag=null, attributes={})]", received["wide"])
        // Only the start is compared, because the rest is the testTag modifier's own text; the tag
        // value feeds both testTag and the attributes.
        assertTrue(received.getValue("tagged").startsWith("[${selector("tag", "testTag=tag")}, "))
        assertTrue(
            received.getValue("semantics")
                .startsWith("[${selector("semanticsTag", "testTag=semanticsTag, contentDescription=described")}, ")
        )
        // Without options, a chain that already holds a selector still gets Item's selector in
        // front of it.
        assertTrue(received.getValue("own").startsWith("[${selector()}, SelectorModifierElement(name=Own"))
        // A test tag from a safe call to an extension function is replicated with its receiver.
        assertTrue(received.getValue("safe").startsWith("[${selector("SAFE", "testTag=SAFE")}, "))
    }

    @Test
    fun injectsNothingWhenTurnedOff() {
        val received = compileSample(screen, "injectSelectors=false").receivedModifiers()

        // With injection off, no Item selector appears in any chain.
        assertFalse(received.values.any { "name=Item" in it })
    }

    @Test
    fun leavesChainsThatHoldASelectorWhenDuplicatesAreNotAllowed() {
        val sample = compileSample(screen, "allowDuplicateSelectors=false", "verbose=true")
        val received = sample.receivedModifiers()

        // The chain holding Own is left unchanged, while missing, which had none, still gets one.
        assertEquals("SelectorModifierElement(name=Own, testTag=null, attributes={})", received["own"])
        assertEquals(selector(), received["missing"])
        // With verbose on, the plugin writes its log file into the output directory.
        val log = File(sample.output, "quarara-kotlin-compiler-plugin.log").readText()
        assertTrue(log, "DEBUG: Found an expression to modify in `Item`" in log)
        assertTrue(log, "No changes because duplicate selectors are not allowed" in log)
    }

    @Test
    fun readsOnlyTheSelectorSourcesGiven() {
        val received = compileSample(screen, "selectorSources=semanticsContentDescription").receivedModifiers()

        // Only the content description is read, so the tagged chain gets neither a testTag nor
        // attributes.
        assertTrue(received.getValue("tagged").startsWith("[${selector()}, "))
        assertTrue(received.getValue("semantics").startsWith("[${selector(attributes = "contentDescription=described")}, "))
        // An unknown name fails through error, hence IllegalStateException, while spaces around
        // names are trimmed.
        assertThrows(IllegalStateException::class.java) { "testTag,bogus".parseSelectorSources() }
        assertEquals(SelectorSource.defaults(), "testTag, semanticsTestTag,semanticsContentDescription".parseSelectorSources())
    }

    @Test
    fun addsDefaultAttributesOfTheGlobsThatMatchTheFile() {
        val attributes = mapOf(
            "**/Screen.kt" to mapOf("team" to "checkout", "screen" to "main"),
            "**/sample/*.kt" to mapOf("team" to "payments"),
            "**/Other.kt" to mapOf("unused" to "yes"),
        )
        // The option string has to parse back to the same map for the compiled run to see these
        // globs.
        assertEquals(attributes, attributes.toStringForPlugin().stringToDefaultAttributes())

        val sample = compileSample(screen, "defaultAttributes=${attributes.toStringForPlugin()}")

        // The file matches the first two globs in order: team=checkout is replaced by payments,
        // keeping its first position, and screen=main stays; Other.kt matches nothing.
        assertEquals(selector(attributes = "team=payments, screen=main"), sample.receivedModifiers()["missing"])
        assertTrue(sample.messages, "is overridden by attribute [team=payments]" in sample.messages)
    }
}
