/*
 * Packs a map of patterns to option maps into one URL-encoded string and unpacks it again. Commas
 * separate patterns, a pipe ends each pattern, and semicolons separate key=value options.
 */
package io.quarara

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

// The plugin provides the defaultAttributes option as a single string
// so it has to be decoded/encoded out of that when possible

fun Map<String, Map<String, String>>.toStringForPlugin(): String {
    val attributesString = this.entries.joinToString(",") { (pattern, options) ->
        val optionsString = options.entries.joinToString(";") { "${it.key}=${it.value}" }
        "$pattern|$optionsString"
    }
    return URLEncoder.encode(attributesString, StandardCharsets.UTF_8.toString())
}

fun String.stringToDefaultAttributes(): Map<String, Map<String, String>> {
    return URLDecoder.decode(this, StandardCharsets.UTF_8.toString())
        .split(",")
        .associate {
            val parts = it
                .split("|", limit=2)
            // Missing or empty text after the pipe gives an empty map, so "a|" is later dropped by
            // the filter.
            Pair(parts[0], parts.getOrNull(1)?.takeIf { it.isNotEmpty() }?.split(";")?.associate { option ->
                val keyAndValue = option.split("=")
                Pair(keyAndValue[0], keyAndValue[1])
            } ?: emptyMap())
        }
        .filter { it.key.isNotEmpty() && it.value.isNotEmpty() }
}
