/*
 * Lint sample app that calls public `track` as well as the marked `record`, `Recorder.flush` and a
 * `::record` reference.
 */
package com.example.app

import io.quarara.Recorder
import io.quarara.record
import io.quarara.track

fun onClick() {
    track("click")
    record("click")
}

fun flush(recorder: Recorder) = recorder.flush()

val recordEvent = ::record
