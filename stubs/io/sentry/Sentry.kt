// Stand-in for the crash-reporting SDK's obfuscated build (package io.sentry).
package io.sentry

import java.util.Date

enum class SentryLevel { INFO, ERROR }

open class Logger {
    open fun v(message: String, level: SentryLevel) {
        System.err.println("$level: $message")
    }

    open fun n(level: SentryLevel, message: String, throwable: Throwable?) {
        System.err.println("$level: $message")
        throwable?.printStackTrace()
    }
}

open class SentryOptions {
    /**
     * The stub's default logger prints to standard error, whereas the SDK's SentryOptions defaults
     * to a no-op logger that prints nothing.
     */
    @JvmField var logger = Logger()
    @JvmField var maxBreadcrumbs = 100
    @JvmField var cacheDirPath: String? = null
    /**
     * The serializer starts as null in this stub, whereas the SDK's SentryOptions starts with a
     * no-op serializer.
     */
    @JvmField var serializer: Any? = null
}

class Sentry {
    fun interface OptionsConfiguration<T> {
        fun configure(options: T)
    }
}

class PropagationContext

class Session(@JvmField val k: Date?)

interface ITransaction

interface ISentryExecutorService

fun interface ScopeCallback {
    fun run(scope: IScope)
}

interface IScope {
    var transaction: ITransaction?
    val session: Session?
    val breadcrumbs: List<String>
    val screen: String?
    val replayId: io.sentry.protocol.SentryId
    fun setReplayId(replayId: io.sentry.protocol.SentryId)
    fun setPropagationContext(context: PropagationContext)
    fun withTransaction(callback: Scope.IWithTransaction)
    fun withPropagationContext(callback: Scope.IWithPropagationContext)
}

class Scope : IScope {
    override var transaction: ITransaction? = null
    override var session: Session? = null
    override val breadcrumbs = ArrayList<String>()
    override var screen: String? = null
    private var currentReplayId = io.sentry.protocol.SentryId.EMPTY_ID
    private var propagationContext = PropagationContext()

    override val replayId get() = currentReplayId

    override fun setReplayId(replayId: io.sentry.protocol.SentryId) {
        currentReplayId = replayId
    }

    override fun setPropagationContext(context: PropagationContext) {
        propagationContext = context
    }

    override fun withTransaction(callback: IWithTransaction) = callback.accept(transaction)

    override fun withPropagationContext(callback: IWithPropagationContext) = callback.accept(propagationContext)

    fun interface IWithPropagationContext {
        fun accept(context: PropagationContext)
    }

    fun interface IWithTransaction {
        fun accept(transaction: ITransaction?)
    }
}

// Puts the given context back on the scope, whatever context the scope holds now.
class j2(private val scope: IScope, private val context: PropagationContext, private val mode: Int) :
    Scope.IWithPropagationContext {
    override fun accept(context: PropagationContext) = scope.setPropagationContext(this.context)
}

// A child span of a transaction.
class z3 {
    @JvmField var finished = false
}

// Hook called when a child of a transaction finishes.
interface c4 {
    fun e(tracker: z3)
}

class PerformanceCollector {
    @JvmField val trackers = ArrayList<z3>()
    fun d(tracker: z3) {
        trackers.add(tracker)
    }
}

// A finish that was asked for (a) with its status (b).
class FinishRequest(@JvmField val a: Boolean, @JvmField val b: String?)

// q: idle timeout, p: wait for children before finishing.
class TransactionOptions(@JvmField val q: Long?, @JvmField val p: Boolean)

// A transaction.
class w3(
    @JvmField val r: PerformanceCollector?,
    @JvmField val f: FinishRequest,
    @JvmField val s: TransactionOptions,
    @JvmField val children: List<z3> = emptyList()
) : ITransaction {
    @JvmField var finished = false
    @JvmField var status: String? = null

    fun E() = children.all { it.finished }

    fun k() {
        finished = true
    }

    fun s(status: String?, hint: Any?) {
        this.status = status
        finished = true
    }
}

class b3

// Converts queue entries for the scope observer's breadcrumb queue.
class r(private val mode: Int, @JvmField val observer: Any)
