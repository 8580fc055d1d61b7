// Stand-in for the crash-reporting SDK's obfuscated build (package io.sentry.android.replay.util).
package io.sentry.android.replay.util

import io.sentry.Logger
import io.sentry.SentryLevel

// Runs the task and logs its failure under the task's name.
class h(private val task: Runnable, private val name: String) : Runnable {
    override fun run() {
        try {
            task.run()
        } catch (e: Throwable) {
            Logger().n(SentryLevel.ERROR, "Failed to execute task $name", e)
        }
    }
}
