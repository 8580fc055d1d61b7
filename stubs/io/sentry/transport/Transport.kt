// Stand-in for the crash-reporting SDK's obfuscated build (package io.sentry.transport).
package io.sentry.transport

interface ICurrentDateProvider {
    // The current time in epoch milliseconds.
    fun g(): Long
}
