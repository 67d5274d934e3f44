/*
 * Tests the lint check that reports uses of `@QuararaPackagePrivate` declarations from outside the
 * SDK. Each test writes Kotlin sources into a temporary directory and runs `LintDriver` over them
 * with the SDK jar on the class path. It compares the reports, formatted as `file:line: message`,
 * against the expected list. The shared `sdk` source marks a function, a class and an annotation,
 * and has one unmarked function that calls the marked one. The tests cover direct calls, class and
 * file-wide marks, and callable references to declarations that exist only as compiled classes.
 */
package io.quarara

import io.quarara.stubs.lint.LintDriver
import java.io.File
import java.nio.file.Files
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import org.junit.Assert.assertEquals
import org.junit.Test

class PackagePrivateUsageDetectorTest {
    /**
     * The jar or class directory holding the annotation, found from its code source.
     */
    private val sdkJar = File(QuararaPackagePrivate::class.java.protectionDomain.codeSource.location.toURI())

    private fun sources(vararg files: Pair<String, String>): File {
        val dir = Files.createTempDirectory("lint").toFile()
        files.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs() }.writeText(text.trimIndent()) }
        return dir
    }

    /** Lints [files] against the SDK and [classpath]; the reports as `file:line: message`. */
    private fun lint(vararg files: Pair<String, String>, classpath: List<File> = emptyList()): List<String> =
        LintDriver.run(sources(*files), classpath + sdkJar).map { "${it.location.file.name}:${it.location.line}: ${it.message}" }

    private val sdk = "io/quarara/Sdk.kt" to """
        package io.quarara

        @QuararaPackagePrivate
        fun secret() = 1

        fun open() = secret()

        @QuararaPackagePrivate
        class Internal(val id: Int) {
            fun member() = id
        }

        @QuararaPackagePrivate
        annotation class Experimental
    """

    @Test
    fun flagsUseOfMarkedSdkDeclarationsOutsideTheSdk() {
        val reports = lint(sdk, "app/App.kt" to """
            package app

            import io.quarara.open
            import io.quarara.secret

            fun main() {
                open()
                secret()
            }
        """)

        assertEquals(listOf("App.kt:8: Usage of Quarara SDK private API `secret`"), reports)
    }

    @Test
    fun aMarkOnTheClassOrFileCoversItsMembersAndAnnotations() {
        val reports = lint(sdk, "io/quarara/Marked.kt" to """
            @file:QuararaPackagePrivate
            package io.quarara

            fun fileWide() = 2
        """, "app/App.kt" to """
            package app

            import io.quarara.Internal
            import io.quarara.fileWide

            fun use(internal: Internal) = internal.member() + fileWide()

            @io.quarara.Experimental
            fun tried() = 3
        """)

        assertEquals(
            listOf(
                "App.kt:6: Usage of Quarara SDK private API `Internal`",
                "App.kt:6: Usage of Quarara SDK private API `member`",
                "App.kt:6: Usage of Quarara SDK private API `fileWide`",
                "App.kt:8: Usage of Quarara SDK private API `Experimental`",
            ),
            reports
        )
    }

    @Test
    fun flagsCallableReferencesAndCompiledDeclarations() {
        val compiled = Files.createTempDirectory("compiled").toFile()
        val stdlib = File(Unit::class.java.protectionDomain.codeSource.location.toURI())
        // Compiles the SDK source into a class directory against only the given stdlib; the
        // exit-code check makes a compile failure fail here instead of producing odd lint results.
        val code = K2JVMCompiler().exec(System.err, "-d", compiled.path, "-no-stdlib", "-no-reflect",
            "-classpath", listOf(sdkJar, stdlib).joinToString(File.pathSeparator), sources(sdk).path)
        assertEquals(ExitCode.OK, code)

        // The SDK source is not linted here, so the marks must be read from the compiled classes
        // on the class path.
        val reports = lint("app/App.kt" to """
            package app

            import io.quarara.Internal
            import io.quarara.open
            import io.quarara.secret

            val references = listOf(::secret, ::open)

            fun make() = Internal(open())
        """, classpath = listOf(compiled))

        assertEquals(
            listOf(
                "App.kt:7: Usage of Quarara SDK private API `secret`",
                "App.kt:9: Usage of Quarara SDK private API `Internal`",
            ),
            reports
        )
    }
}
