/*
 * Declares the plugin's command-line options and converts each given value into a typed entry of
 * the compiler configuration, which the registrar reads back through the same keys. The compiler
 * calls processOption once per occurrence of an option passed as
 * plugin:io.quarara.kotlin.compiler:<name>=<value>. Options never given leave their key unset, so
 * the registrar's defaults apply.
 */
package io.quarara

import com.google.auto.service.AutoService
import org.jetbrains.kotlin.compiler.plugin.AbstractCliOption
import org.jetbrains.kotlin.compiler.plugin.CliOption
import org.jetbrains.kotlin.compiler.plugin.CommandLineProcessor
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.config.CompilerConfigurationKey

@AutoService(CommandLineProcessor::class)
class QuararaKotlinCompilerPluginCommandLineProcessor : CommandLineProcessor {
    /**
     * Must match the id used in the option arguments, or the compiler will not route those options
     * to this processor.
     */
    override val pluginId: String = "io.quarara.kotlin.compiler"

    /**
     * Every option is optional and may repeat; since each occurrence calls configuration.put, the
     * last value given wins.
     */
    override val pluginOptions: Collection<CliOption> = listOf(
        CliOption(
            optionName = "verbose",
            valueDescription = "<true|false>",
            description = KEY_VERBOSE_LOGGING.toString(),
            required = false,
            allowMultipleOccurrences = true,
        ),
        CliOption(
            optionName = "injectSelectors",
            valueDescription = "<true|false>",
            description = KEY_INJECT_SELECTORS.toString(),
            required = false,
            allowMultipleOccurrences = true,
        ),
        CliOption(
            optionName = "allowDuplicateSelectors",
            valueDescription = "<true|false>",
            description = KEY_ALLOW_DUPLICATE_SELECTORS.toString(),
            required = false,
            allowMultipleOccurrences = true,
        ),
        CliOption(
            optionName = "defaultAttributes",
            valueDescription = "map of `string` to `map of string to string`",
            description = KEY_DEFAULT_ATTRIBUTES.toString(),
            required = false,
            allowMultipleOccurrences = true,
        ),
        CliOption(
            optionName = "selectorSources",
            valueDescription = "comma-separated list of selector sources (testTag, semanticsTestTag, semanticsContentDescription)",
            description = KEY_SELECTOR_SOURCES.toString(),
            required = false,
            allowMultipleOccurrences = true,
        ),
    )

    /**
     * Boolean options use Kotlin's toBoolean, which yields true only for "true" in any letter
     * case, so "yes" or "1" turn the option off. An option name not listed above makes error throw
     * an IllegalStateException.
     */
    override fun processOption(option: AbstractCliOption, value: String, configuration: CompilerConfiguration) {
        when (option.optionName) {
            "verbose" -> configuration.put(KEY_VERBOSE_LOGGING, value.toBoolean())
            "injectSelectors" -> configuration.put(KEY_INJECT_SELECTORS, value.toBoolean())
            "allowDuplicateSelectors" -> configuration.put(KEY_ALLOW_DUPLICATE_SELECTORS, value.toBoolean())
            "defaultAttributes" -> configuration.put(KEY_DEFAULT_ATTRIBUTES, value.stringToDefaultAttributes())
            "selectorSources" -> configuration.put(KEY_SELECTOR_SOURCES, value.parseSelectorSources())
            else -> error("Unknown plugin option: ${option.optionName}")
        }
    }
}

/**
 * Shared with the registrar, which reads each key and substitutes its own default when the key is
 * unset.
 */
val KEY_VERBOSE_LOGGING: CompilerConfigurationKey<Boolean> =
    CompilerConfigurationKey("whether verbose logging is enabled")

val KEY_INJECT_SELECTORS: CompilerConfigurationKey<Boolean> =
    CompilerConfigurationKey("whether automated selector needs to be injected")

val KEY_ALLOW_DUPLICATE_SELECTORS: CompilerConfigurationKey<Boolean> =
    CompilerConfigurationKey("whether automated selector needs to be injected if a selector is already set in code")

/**
 * Maps a file-name glob to the attributes applied to files matching it, as merged by resolve.
 */
val KEY_DEFAULT_ATTRIBUTES: CompilerConfigurationKey<Map<String, Map<String, String>>> =
    CompilerConfigurationKey("Default selector attributes to be set in `Modifier.quararaSelector()`, per module.")

val KEY_SELECTOR_SOURCES: CompilerConfigurationKey<Set<SelectorSource>> =
    CompilerConfigurationKey("Selector sources to be used in `Modifier.quararaSelector()`.")
