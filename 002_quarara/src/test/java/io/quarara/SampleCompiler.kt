package io.quarara

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import java.nio.file.Files
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import org.junit.Assert.assertEquals

/** What compiling a sample with the plugin gave: the compiler's messages and its classes. */
class CompiledSample(val messages: String, val output: File) {
    /** Composes the sample's `Screen()` in a Compose scene; each `Item` tells the Modifier it got. */
    fun receivedModifiers(): Map<String, String> {
        val loader = URLClassLoader(arrayOf(output.toURI().toURL()), javaClass.classLoader)
        @Suppress("UNCHECKED_CAST")
        return loader.loadClass("sample.HarnessKt").getMethod("render").invoke(null) as Map<String, String>
    }
}

private val harness = """
    package sample

    import androidx.compose.runtime.Composable
    import androidx.compose.ui.ImageComposeScene
    import androidx.compose.ui.Modifier

    val received = linkedMapOf<String, String>()

    @Composable
    fun Item(label: String, modifier: Modifier = Modifier) {
        received[label] = modifier.toString()
    }

    fun render(): Map<String, String> {
        ImageComposeScene(10, 10) { Screen() }.apply { render(); close() }
        return received
    }
""".trimIndent()

/**
 * Compiles [screen] (a file `Screen.kt` in package `sample` that defines `Screen()`) with the Compose
 * compiler and this plugin, given [options] as `-P plugin:io.quarara.kotlin.compiler:<option>`.
 */
fun compileSample(screen: String, vararg options: String): CompiledSample {
    val dir = Files.createTempDirectory("sample").toFile()
    val sources = File(dir, "src/sample").apply { mkdirs() }
    File(sources, "Screen.kt").writeText(screen.trimIndent())
    File(sources, "Harness.kt").writeText(harness)
    val output = File(dir, "classes")
    val classpath = System.getProperty("sample.classpath").split(File.pathSeparator)
    val composeCompiler = classpath.single { "kotlin-compose-compiler-plugin-embeddable" in it }
    val args = listOf(
        "-Xplugin=$composeCompiler,${System.getProperty("plugin.classes")}",
        "-classpath", classpath.joinToString(File.pathSeparator),
        "-no-stdlib", "-no-reflect", "-jvm-target", "17",
        "-d", output.path,
    ) + options.flatMap { listOf("-P", "plugin:io.quarara.kotlin.compiler:$it") } + sources.path
    val messages = ByteArrayOutputStream()
    val exitCode = K2JVMCompiler().exec(PrintStream(messages), *args.toTypedArray())
    assertEquals(messages.toString(), ExitCode.OK, exitCode)
    return CompiledSample(messages.toString(), output)
}
