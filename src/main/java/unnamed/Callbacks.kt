package unnamed

import android.view.View

// The callback interfaces MultiModeDispatcher serves, and the small types they hand over.

interface GuardedWork {
    fun perform(): Any?
}

interface TimedDelivery {
    fun deliver(time: Long, receiver: Receiver)
}

fun interface Receiver {
    fun receive()
}

interface ViewMatcher {
    fun matches(view: View): Boolean
}

interface CompletionListener {
    fun onComplete(task: PendingTask)
}

// The task handed to onComplete; the listener reads nothing from it.
interface PendingTask

// The uploader's scheduler, handed in by the library's caller with the UploadTask.
fun interface WorkScheduler {
    fun schedule(ctx: TransportInfo, attempt: Int, force: Boolean)
}
