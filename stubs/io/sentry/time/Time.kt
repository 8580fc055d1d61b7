// Stand-in for the crash-reporting SDK's obfuscated build (package io.sentry.time).
package io.sentry.time

// A point in time in nanoseconds.
class d(@JvmField val nanos: Long)

interface EpochClock {
    fun a(): d
}

class Stopwatch
