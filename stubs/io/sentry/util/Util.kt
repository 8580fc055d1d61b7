// Stand-in for the crash-reporting SDK's obfuscated build (package io.sentry.util).
package io.sentry.util

// A lazily computed value.
interface g {
    fun h(): Any?
}
