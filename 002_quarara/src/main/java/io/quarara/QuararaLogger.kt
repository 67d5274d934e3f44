/*
 * Sends plugin messages to the compiler's message collector with a plugin prefix. In verbose mode
 * with an output directory, it also appends them, without that prefix, to a log file rewritten for
 * each logger instance.
 */
package io.quarara

import java.io.File
import java.util.Date
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.MessageCollector

data class QuararaLogger(
    val messageCollector: MessageCollector,
    val verbose: Boolean,
    private val logOutputDirectory: File? = null,
) {
    // The log file is recreated on each setup and only used in verbose mode
    private val logFile = if (verbose && logOutputDirectory != null) {
        // Deleting and recreating the file clears the previous log, so it holds only this run's
        // messages.
        File(logOutputDirectory, "quarara-kotlin-compiler-plugin.log").also {
            if (it.exists()) {
                it.delete()
            }
            // The compiler makes its output directory only when it writes classes, after this.
            logOutputDirectory.mkdirs()
            it.createNewFile()
            it.appendText("Quarara Kotlin Compiler Plugin set up at ${Date()}\n")
        }
    } else {
        null
    }

    private fun format(message: String): String {
        return "[Quarara Kotlin Plugin] $message"
    }

    fun error(message: String) {
        messageCollector.report(CompilerMessageSeverity.ERROR, format(message))
        logFile?.appendText("ERROR: $message\n")
    }

    fun warning(message: String) {
        messageCollector.report(CompilerMessageSeverity.WARNING, format(message))
        logFile?.appendText("WARNING: $message\n")
    }

    fun verbose(message: String) {
        // Non-verbose loggers drop these messages entirely, while errors and warnings are always
        // reported to the collector.
        if (verbose) {
            messageCollector.report(CompilerMessageSeverity.INFO, format(message))
            logFile?.appendText("DEBUG: $message\n")
        }
    }
}
