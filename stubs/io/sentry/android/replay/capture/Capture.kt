// Stand-in for the crash-reporting SDK's obfuscated build (package io.sentry.android.replay.capture).
package io.sentry.android.replay.capture

import android.os.Looper
import io.sentry.Logger
import io.sentry.protocol.SentryId
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicReference

// c: the start of the current segment.
class Segment(@JvmField var c: Date)

// A capture strategy: g its segment, f() the current replay id.
abstract class f(@JvmField val g: Segment, private val replayId: SentryId) {
    fun f() = replayId
}

class ThreadChecker {
    // Whether the caller runs on the main thread.
    fun c() = Looper.getMainLooper().thread === Thread.currentThread()
}

class Artifacts(@JvmField val threadChecker: ThreadChecker, @JvmField val logger: Logger)

// a_2 the capture's artifacts, e the background executor.
class Controller(@JvmField val a_2: Artifacts, @JvmField val e: ExecutorService)

fun interface ScreenListener {
    fun onScreenChanged(previous: String?, current: String?)
}

// b the current screen name, c the controller, d the listener told of screen changes.
class ScreenTracking(
    @JvmField val b: AtomicReference<String?>,
    @JvmField val c: Controller,
    @JvmField val d: ScreenListener
)

// A capture strategy that follows the screen through q.
class w(g: Segment, replayId: SentryId, @JvmField val q: ScreenTracking) : f(g, replayId)

// Tells the listener that the screen changed from `previous` to `current`.
class c(private val previous: String?, private val current: String?, private val listener: ScreenListener, private val mode: Int) {
    fun invoke() = listener.onScreenChanged(previous, current)
}

class b(private val task: c, private val mode: Int) : Runnable {
    override fun run() = task.invoke()
}
