package io.quarara.examples

import io.quarara.QuararaPackagePrivate
import io.quarara.stubs.lint.LintDriver
import java.io.File

/**
 * Part 004: the lint driver, standing in for the lint command, over lint-sample: SDK sources under
 * io.quarara and an app that uses them.
 */
object LintExample {
    @JvmStatic
    fun main(args: Array<String>) {
        val sdk = File(QuararaPackagePrivate::class.java.protectionDomain.codeSource.location.toURI())
        val incidents = LintDriver.run(File("lint-sample"), listOf(sdk))
        incidents.forEach(::println)
        println("${incidents.size} reports")
    }
}
