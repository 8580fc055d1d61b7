// Stand-in for the crash-reporting SDK's obfuscated build (package io.sentry.flutter).
package io.sentry.flutter

import java.util.Date

object l {
    fun h(date: Date): Long = date.time
}
