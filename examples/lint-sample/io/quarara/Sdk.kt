/*
 * Lint sample SDK: the public `track` calls `record`, which, like `Recorder`, is marked.
 */
package io.quarara

/** Public SDK API. */
fun track(event: String) = record(event)

@QuararaPackagePrivate
fun record(event: String) = println(event)

@QuararaPackagePrivate
class Recorder {
    fun flush() = Unit
}
