package unnamed

import java.util.concurrent.CompletableFuture

// Completes the task it holds.
class TaskSource(@JvmField val task: CompletableFuture<Any?> = CompletableFuture()) {
    fun setResult(value: Any?) {
        task.complete(value)
    }
}

// Payload of onComplete mode 4.
class TaskCompletion(@JvmField val source: TaskSource)
