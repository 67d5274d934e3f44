package io.quarara

/**
 * Where the plugin may read a composable's test tag and content description from in its Modifier
 * chain; each is named in the `selectorSources` option by its [optionName].
 */
enum class SelectorSource(val optionName: String) {
    TEST_TAG("testTag"),
    SEMANTICS_TEST_TAG("semanticsTestTag"),
    SEMANTICS_CONTENT_DESCRIPTION("semanticsContentDescription");

    companion object {
        /**
         * The sources used when the option is absent: all of them.
         */
        fun defaults(): Set<SelectorSource> = entries.toSet()
    }
}

/**
 * Reads the comma-separated option names; an unknown name fails as an unknown option does.
 */
fun String.parseSelectorSources(): Set<SelectorSource> =
    split(",").map { it.trim() }.filter { it.isNotEmpty() }.map { name ->
        SelectorSource.entries.firstOrNull { it.optionName == name } ?: error("Unknown selector source: $name")
    }.toSet()
