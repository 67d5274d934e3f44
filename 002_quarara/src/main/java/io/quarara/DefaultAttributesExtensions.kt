/*
 * Merges default attributes for a source file: each key of the receiver map is a glob, and the
 * attribute maps of every glob matching the file name are combined, with later matches overriding
 * earlier ones after a warning. The String overload memoizes results per file name in a
 * process-wide cache, while the IrFileEntry overload recomputes each time.
 */
package io.quarara

import java.nio.file.FileSystems
import java.nio.file.Paths
import org.jetbrains.kotlin.ir.IrFileEntry

// Resolved attributes per file name
private val cache = mutableMapOf<String, Map<String, String>>()

fun Map<String, Map<String, String>>.resolve(fileEntry: IrFileEntry, logger: QuararaLogger): Map<String, String> {
    return findAttributes(this, fileEntry.name, logger)
}

fun Map<String, Map<String, String>>.resolve(fileName: String, logger: QuararaLogger): Map<String, String> {
    // The cache is keyed by file name alone, so the first result computed for a name is returned
    // on every later call.
    return cache.getOrElse(fileName) {
        val found = findAttributes(this, fileName, logger)
        cache[fileName] = found
        found
    }
}

private fun findAttributes(
    attributes: Map<String, Map<String, String>>,
    fileName: String,
    logger: QuararaLogger,
): Map<String, String> {
    val selectorAttributes = mutableMapOf<String, String>()

    for (entry in attributes.entries) {
        val path = Paths.get(fileName)
        val matcher = FileSystems.getDefault().getPathMatcher("glob:${entry.key}")
        try {
            if (matcher.matches(path)) {
                entry.value.keys.forEach { key ->
                    if (selectorAttributes.containsKey(key)) {
                        logger.warning(
                            "Attribute [$key=${selectorAttributes[key]}] " +
                                    "is overridden by attribute [$key=${entry.value[key]}] in file $fileName"
                        )
                    }
                }
                selectorAttributes.putAll(entry.value)
            }
        } catch (e: Exception) {
            throw Exception("Can't process '${entry.key}' with '${path}'", e)
        }
    }

    return selectorAttributes
}
