package unnamed

import android.app.Activity
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.j1

// Runs on the activity's UI thread; mode 8 marks the span's screen as loaded for that activity.
class ActivityAction(
    private val span: j1,
    private val activity: Activity,
    private val options: SentryAndroidOptions,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            8 -> span.a(activity)
        }
    }
}
