@file:JvmName("QuararaKotlinCompilerPluginCommandLineProcessorKt")

package io.quarara

import org.jetbrains.kotlin.config.CompilerConfigurationKey

/**
 * The string is only the key's debug name and doubles as the CLI option description. An unset key
 * reads as null, so the registrar supplies each default.
 */
val KEY_VERBOSE_LOGGING: CompilerConfigurationKey<Boolean> =
    CompilerConfigurationKey("whether verbose logging is enabled")

val KEY_INJECT_SELECTORS: CompilerConfigurationKey<Boolean> =
    CompilerConfigurationKey("whether automated selector needs to be injected")

val KEY_ALLOW_DUPLICATE_SELECTORS: CompilerConfigurationKey<Boolean> =
    CompilerConfigurationKey("whether automated selector needs to be injected if a selector is already set in code")

/**
 * Outer keys are file globs; inner maps hold attribute name to value.
 */
val KEY_DEFAULT_ATTRIBUTES: CompilerConfigurationKey<Map<String, Map<String, String>>> =
    CompilerConfigurationKey("Default selector attributes to be set in `Modifier.quararaSelector()`, per module.")

val KEY_SELECTOR_SOURCES: CompilerConfigurationKey<Set<SelectorSource>> =
    CompilerConfigurationKey("Selector sources to be used in `Modifier.quararaSelector()`.")
