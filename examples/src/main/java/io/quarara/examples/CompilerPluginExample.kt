package io.quarara.examples

import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader

/**
 * Part 002: compiles plugin-sample/Screen.kt with the real Kotlin compiler 2.0.0, the Compose
 * compiler and the Quarara plugin, then runs it in a Compose scene, where each Label prints the
 * Modifier it received.
 */
object CompilerPluginExample {
    @JvmStatic
    fun main(args: Array<String>) {
        val classpath = System.getProperty("java.class.path").split(File.pathSeparator)
        // The host compiler is loaded apart from the lint's unshaded compiler on this class path.
        val hostJars = File(System.getProperty("kotlin.host")).listFiles()!!.filter { it.name.endsWith(".jar") } +
            classpath.filter { path -> listOf("kotlin-stdlib", "kotlin-script-runtime", "kotlin-reflect", "trove4j", "annotations-13").any { it in File(path).name } }.map(::File)
        val plugins = hostJars.filter { "compose-compiler-plugin" in it.name || "quarara-kotlin-compiler-plugin" in it.name }
        // Compose UI, part 001 and what they need
        val composeClasspath = classpath.filter { path ->
            listOf("/org/jetbrains/compose/", "/org/jetbrains/skiko/", "/androidx/", "/org/jetbrains/androidx/", "/org/jetbrains/kotlinx/",
                "/kotlin-stdlib", "/org/jetbrains/annotations/", "quarara-sdk-android-compose-ui").any { it in path }
        }
        val output = File("target/plugin-sample").apply { deleteRecursively(); mkdirs() }
        val host = URLClassLoader(hostJars.map { it.toURI().toURL() }.toTypedArray(), ClassLoader.getPlatformClassLoader())
        val defaultAttributes = host.loadClass("io.quarara.DefaultAttributesKt").getMethod("toStringForPlugin", Map::class.java)
            .invoke(null, mapOf("**/plugin-sample/*.kt" to mapOf("screen" to "sample")))
        val arguments = arrayOf(
            "-Xplugin=${plugins.joinToString(",")}",
            "-P", "plugin:io.quarara.kotlin.compiler:defaultAttributes=$defaultAttributes",
            "-classpath", composeClasspath.joinToString(File.pathSeparator),
            "-no-stdlib", "-no-reflect", "-jvm-target", "17",
            "-d", output.path,
            "plugin-sample/Screen.kt",
        )
        val compiler = host.loadClass("org.jetbrains.kotlin.cli.jvm.K2JVMCompiler").getConstructor().newInstance()
        val exitCode = compiler.javaClass.getMethod("exec", PrintStream::class.java, Array<String>::class.java)
            .invoke(compiler, System.out, arguments)
        println("compiled with the plugin: $exitCode")

        val sample = URLClassLoader(arrayOf(output.toURI().toURL()), javaClass.classLoader)
        sample.loadClass("sample.ScreenKt").getMethod("main").invoke(null)
    }
}
