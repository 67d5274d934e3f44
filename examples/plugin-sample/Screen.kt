/*
 * Compose sample for the compiler plugin: `Screen` gives `Label` no modifier, a test tag and then
 * a content description. Each `Label` prints the `Modifier` it received, and `main` renders
 * `Screen` once in an offscreen 100x100 scene and then closes it.
 */
package sample

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** Prints the Modifier it was given. */
@Composable
fun Label(text: String, modifier: Modifier = Modifier) {
    println("Label(\"$text\") received $modifier")
}

@Composable
fun Screen() {
    Label("no modifier")
    Label("tagged", Modifier.testTag("title"))
    Label("described", Modifier.semantics { contentDescription = "Greeting" })
}

fun main() {
    ImageComposeScene(100, 100) { Screen() }.apply {
        render()
        close()
    }
}
