/*
 * Registers the plugin's IR generation extension with the Kotlin compiler, building it from values
 * the command-line processor stored in the compiler configuration. Each absent option falls back
 * to a default here. A logger built from the message collector and output directory is shared with
 * the extension.
 */
package io.quarara

import com.google.auto.service.AutoService
import java.io.File
import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.cli.common.CLIConfigurationKeys
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.config.JVMConfigurationKeys

@AutoService(CompilerPluginRegistrar::class)
class QuararaKotlinCompilerPlugin : CompilerPluginRegistrar() {
    override val supportsK2: Boolean
        get() = true

    override fun ExtensionStorage.registerExtensions(configuration: CompilerConfiguration) {
        val injectSelectors = configuration[KEY_INJECT_SELECTORS] ?: true
        // With injection off nothing is registered and no logger is made, so no log file is
        // created either.
        if (!injectSelectors) return

        val messageCollector = configuration.get(CLIConfigurationKeys.MESSAGE_COLLECTOR_KEY, MessageCollector.NONE)
        // Passed to the logger as the log file's directory and falls back to the working directory
        // when unset.
        val outputDirectory = configuration.get(JVMConfigurationKeys.OUTPUT_DIRECTORY, File("."))
        val isVerboseLoggingEnabled = configuration[KEY_VERBOSE_LOGGING] ?: false
        val allowDuplicateSelectors = configuration[KEY_ALLOW_DUPLICATE_SELECTORS] ?: true
        val defaultAttributes = configuration[KEY_DEFAULT_ATTRIBUTES] ?: mutableMapOf()
        // Absent options mean duplicates are allowed, no default attributes apply and the sources
        // come from SelectorSource.defaults().
        val selectorSources = configuration[KEY_SELECTOR_SOURCES] ?: SelectorSource.defaults()

        val logger = QuararaLogger(
            messageCollector = messageCollector,
            verbose = isVerboseLoggingEnabled,
            logOutputDirectory = outputDirectory,
        )
        IrGenerationExtension.registerExtension(
            QuararaJetpackComposeIrExtension(
                allowDuplicateSelectors = allowDuplicateSelectors,
                defaultAttributes = defaultAttributes,
                selectorSources = selectorSources,
                logger = logger,
            )
        )
    }
}
