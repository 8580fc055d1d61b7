/*
 * Routes many unrelated callback interfaces through one class. The constructor's `mode` picks
 * which branch of a shared method runs, and `payload` is cast to whatever object that branch
 * needs. `perform`, `h`, `run` and `onComplete` switch on `mode`, while the other overrides each
 * assume a single payload type. A mode paired with the wrong payload type fails only when called,
 * with a ClassCastException. The two database branches run their statements inside a transaction
 * that is ended in a finally block, so a failing statement leaves nothing committed.
 */
package unnamed

import android.content.Intent
import android.util.Base64
import android.view.View
import io.sentry.IScope
import io.sentry.ISentryExecutorService
import io.sentry.ITransaction
import io.sentry.PropagationContext
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.Session
import io.sentry.android.core.InternalSentrySdk
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.SentryPerformanceProvider
import io.sentry.cache.PersistingScopeObserver
import io.sentry.internal.InternalServices
import io.sentry.protocol.SentryId
import io.sentry.time.EpochClock
import io.sentry.time.Stopwatch
import io.sentry.transport.ICurrentDateProvider
import java.io.File
import java.io.IOException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

// One class serving many small callbacks; `mode` picks the behaviour and `payload` holds its state.
class MultiModeDispatcher(
    @JvmField val mode: Int,
    @JvmField val payload: Any?
) : 
    GuardedWork,
    io.sentry.c4,
    TimedDelivery,
    ViewMatcher,
    ScopeCallback,
    io.sentry.util.g,
    Scope.IWithPropagationContext,
    EpochClock,
    ICurrentDateProvider,
    io.sentry.android.core.m2,
    InternalSentrySdk.OptionsAndServicesConfiguration,
    CompletionListener {

    /**
     * Scales the payload's g() value by 1,000,000, so 1,500 becomes 1,500,000,000 before it is
     * wrapped.
     */
    override fun a(): io.sentry.time.d {
        val p = payload as ICurrentDateProvider
        return io.sentry.time.d(p.g() * 1000000L)
    }

    /**
     * Installs a freshly constructed PropagationContext on the payload scope, replacing whatever
     * context the scope held.
     */
    override fun accept(context: PropagationContext) {
        val scope = payload as IScope
        scope.setPropagationContext(PropagationContext())
    }

    override fun b() {
        val screenLoadSpan = payload as io.sentry.android.core.j1
        val weakActivity = screenLoadSpan.p
        val activity = weakActivity?.get()
        val sdkInitialized = io.sentry.android.core.p0.o.n
        val cfgOptions = screenLoadSpan.n
        
        // Posts the action only when all five checks pass. The activity must still be referenced,
        // options must exist, flag `o` must be set and `b(activity)` must be false. A null
        // `sdkInitialized` counts as not true, so it does not block the post.
        if (activity != null && cfgOptions != null && screenLoadSpan.o && !screenLoadSpan.b(activity) && sdkInitialized != true) {
            activity.runOnUiThread(ActivityAction(screenLoadSpan, activity, cfgOptions, 8))
        }
    }

    override fun perform(): Any? {
        when (mode) {
            // Mode 0 clears the dropped-event table and stamps the upload time in one transaction;
            // every other mode reschedules each transport context that has stored events.
            0 -> {
                val owner = payload as StoreOwner
                val store = owner.store
                val database = store.open()
                
                database.beginTransaction()
                try {
                    val clearTable = database.compileStatement("DELETE FROM log_event_dropped")
                    clearTable.execute()
                    
                    // The clock value is concatenated into the SQL text, so the stored timestamp
                    // is whatever `store.clock.time()` returns at this moment.
                    val updateMetaTs = database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.time())
                    updateMetaTs.execute()
                    
                    // Without this call, endTransaction rolls back, so both the delete and the
                    // update are lost if either statement throws.
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            else -> {
                val upload = payload as UploadTask
                val store = upload.store
                val database = store.open()
                
                database.beginTransaction()
                val result = ArrayList<TransportInfo>()
                try {
                    // The join returns only contexts referenced by at least one event, and
                    // DISTINCT yields each such context once however many events point to it.
                    val cursor = database.rawQuery(
                        "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                        arrayOf<String>()
                    )
                    try {
                        while (cursor.moveToNext()) {
                            val contextBuilder = TransportInfo.builder()
                            contextBuilder.setBackendName(cursor.getString(1))
                            contextBuilder.priority = PriorityMapping.fromInt(cursor.getInt(2))
                            
                            val extrasBase64 = cursor.getString(3)
                            // Extras are stored as Base64 text and decoded with flag 0 (default).
                            // A null column leaves extras null rather than an empty array.
                            contextBuilder.extras = if (extrasBase64 != null) Base64.decode(extrasBase64, Base64.DEFAULT) else null
                            
                            result.add(contextBuilder.build())
                        }
                    } finally {
                        // The cursor is closed before the transaction is committed, even when
                        // building a TransportInfo throws.
                        cursor.close()
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                
                // Scheduling runs only after the transaction has ended, passing 1 and false for
                // every context. An empty result schedules nothing.
                for (ctx in result) {
                    upload.scheduler.schedule(ctx, 1, false)
                }
                return null
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun configure(options: SentryAndroidOptions, servicesLocator: InternalServices.HybridSdkServices) {
        // Hands the payload, used as the Sentry options configuration, to SentryAndroid.d together
        // with the options and services.
        SentryAndroid.d(payload as Sentry.OptionsConfiguration<SentryAndroidOptions>, options, servicesLocator)
    }

    @Suppress("UNCHECKED_CAST")
    override fun matches(view: View): Boolean {
        val clazz = payload as Array<Class<*>>
        // Returns true if the view is an instance of any listed class, subclasses included. An
        // empty array always gives false.
        return clazz.any { it.isInstance(view) }
    }

    override fun e(tracker: io.sentry.z3) {
        val transaction = payload as io.sentry.w3
        val collector = transaction.r
        // The tracker reaches the collector only when `r` is non-null.
        collector?.d(tracker)
        
        val finishRequest = transaction.f
        val transactionOptions = transaction.s
        
        // When `s.q` is set, k() runs if `s.p` is false or E() returns true. Otherwise s(f.b,
        // null) runs only when `f.a` is true.
        if (transactionOptions.q != null) {
            if (!transactionOptions.p || transaction.E()) {
                transaction.k()
            }
        } else {
            if (finishRequest.a) {
                transaction.s(finishRequest.b, null)
            }
        }
    }

    override fun deliver(time: Long, receiver: Receiver) {
        // Passes the time and receiver straight to DeliveryDispatcher, targeting the payload
        // host's `target`.
        DeliveryDispatcher.dispatch(time, receiver, (payload as DeliveryHost).target)
    }

    override fun g(): Long {
        // Passes `g.c` of the capture payload through io.sentry.flutter.l.h and returns the result
        // as a Long.
        return io.sentry.flutter.l.h((payload as io.sentry.android.replay.capture.f).g.c)
    }

    override fun h(): Any? {
        when (mode) {
            // Mode 9 returns the payload unchanged as the executor service.
            9 -> return payload as ISentryExecutorService
            15 -> {
                val b1 = payload as io.sentry.b3
                val stopwatch: Stopwatch = SentryPerformanceProvider.p
                return b1
            }
            // Mode 22 returns the serializer held by the cache payload's `k` field.
            22 -> return (payload as io.sentry.cache.a).k.serializer
            else -> {
                // Any other mode builds the breadcrumb queue kept under the ".scope-cache"
                // directory.
                val observer = payload as PersistingScopeObserver
                val options = observer.a
                val cacheDir = io.sentry.cache.b.b(".scope-cache", options)
                val queue: io.sentry.cache.tape.f
                // Without a cache directory, the breadcrumbs cannot be written to disk, so a queue
                // of type b is used instead.
                if (cacheDir == null) {
                    options.logger.v("Cache dir is not set, cannot store in scope cache", SentryLevel.INFO)
                    queue = io.sentry.cache.tape.b()
                } else {
                    val breadcrumbsFile = File(cacheDir, "breadcrumbs.json")
                    // Opening proceeds in three stages: the existing file is tried first, then on
                    // IOException it is deleted and opened once more, and a second IOException
                    // makes the method log and fall back to type b.
                    val queueFile: io.sentry.cache.tape.i = try {
                        val maxBreadcrumbs = options.maxBreadcrumbs
                        val randomAccessFile = io.sentry.cache.tape.i.s(breadcrumbsFile, false)
                        try {
                            io.sentry.cache.tape.i(breadcrumbsFile, randomAccessFile, maxBreadcrumbs, false)
                        } catch (e: Throwable) {
                            // Closes the RandomAccessFile if the queue constructor throws, so the
                            // file handle is not left open, and then rethrows.
                            randomAccessFile.close()
                            throw e
                        }
                    } catch (e: IOException) {
                        // The existing file could not be opened; start over with a fresh one.
                        try {
                            // Deleting the file discards every breadcrumb it held, so the retry
                            // starts from an empty file.
                            breadcrumbsFile.delete()
                            val maxBreadcrumbs = options.maxBreadcrumbs
                            val randomAccessFile = io.sentry.cache.tape.i.s(breadcrumbsFile, false)
                            try {
                                io.sentry.cache.tape.i(breadcrumbsFile, randomAccessFile, maxBreadcrumbs, false)
                            } catch (e1: Throwable) {
                                randomAccessFile.close()
                                throw e1
                            }
                        } catch (e1: IOException) {
                            options.logger.n(SentryLevel.ERROR, "Failed to create breadcrumbs queue", e1)
                            // Returns early, so this fallback is not wrapped with the converter.
                            return io.sentry.cache.tape.b()
                        }
                    }
                    val converter = io.sentry.r(6, observer)
                    // Wraps the file-backed queue with a converter created from the observer.
                    queue = io.sentry.cache.tape.d(queueFile, converter)
                }
                return queue
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun run(scope: IScope) {
        when (mode) {
            // Mode 8 is also the mode set by the secondary constructor for a transaction payload.
            8 -> {
                val txn = payload as ITransaction
                scope.withTransaction(ScopeTransactionTask(15, txn, scope))
            }
            11 -> {
                val sessionRef = payload as AtomicReference<Session>
                InternalSentrySdk.f(sessionRef, scope)
            }
            12 -> {
                val sessionTracker = payload as io.sentry.android.core.m1
                val lastScopeSessionStart = sessionTracker.k
                // Records the session start only while the stored value is 0, so later calls keep
                // the first time seen. A null session or null start date leaves it at 0.
                if (lastScopeSessionStart.get() == 0L) {
                    val activeSession = scope.session
                    if (activeSession != null) {
                        val startDate = activeSession.k
                        if (startDate != null) {
                            lastScopeSessionStart.set(startDate.time)
                        }
                    }
                }
            }
            14 -> {
                val sessionFlag = payload as AtomicBoolean
                SentryAndroid.a(sessionFlag, scope)
            }
            16 -> {
                val boxGestureTracker = payload as io.sentry.android.core.internal.gestures.f
                scope.withTransaction(ScopeTransactionTask(18, boxGestureTracker, scope))
            }
            17 -> {
                val transactionSlot = payload as Array<ITransaction?>
                // Writes the current transaction, possibly null, into slot 0 so the caller can
                // read it after the callback returns.
                transactionSlot[0] = scope.transaction
            }
            20 -> {
                val snapshot = payload as Ref.ObjectRef<Any>
                val sharedCrumbs = scope.breadcrumbs
                // Copies the breadcrumbs into a new list, so later changes to the scope do not
                // alter the captured snapshot.
                snapshot.element = ArrayList(sharedCrumbs)
            }
            21 -> {
                val capture = payload as io.sentry.android.replay.capture.w
                val replayIdentifier = capture.f()
                scope.setReplayId(replayIdentifier)
                
                val screenName = scope.screen
                val formattedName = if (screenName != null) {
                    // Keeps the text after the last dot, so "com.app.MainActivity" becomes
                    // "MainActivity". A name with no dot is kept whole.
                    screenName.substringAfterLast('.', screenName)
                } else null
                
                val delegate = capture.q
                val screenRef = delegate.b
                // getAndSet swaps in the new name atomically. A task is built only when the name
                // changed, including a change to or from null.
                val previousName = screenRef.getAndSet(formattedName)
                
                if (previousName != formattedName) {
                    val screenChange = io.sentry.android.replay.capture.c(previousName, formattedName, delegate.d, 3)
                    val controller = delegate.c
                    val captureArtifacts = controller.a_2
                    
                    // When threadChecker.c() is true, the task is submitted to executor `e` under
                    // the name "CaptureStrategy.runInBackground". Otherwise it runs inline on the
                    // calling thread.
                    if (captureArtifacts.threadChecker.c()) {
                        val wrappedTask = io.sentry.android.replay.util.h(
                            io.sentry.android.replay.capture.b(screenChange, 7),
                            "CaptureStrategy.runInBackground"
                        )
                        controller.e.submit(wrappedTask)
                    } else {
                        try {
                            screenChange.invoke()
                        } catch (execErr: Throwable) {
                            // Failures from the inline run are logged at ERROR and not rethrown,
                            // so the scope callback still completes.
                            captureArtifacts.logger.n(SentryLevel.ERROR, "Failed to execute task CaptureStrategy.runInBackground", execErr)
                        }
                    }
                }
            }
            24 -> {
                val flagRef = payload as Ref.BooleanRef
                val currentId = scope.replayId
                // Sets the flag to true exactly when the scope's replay id equals
                // SentryId.EMPTY_ID.
                flagRef.element = currentId == SentryId.EMPTY_ID
            }
            else -> {
                // Every other mode wraps the scope and the payload context in j2 and passes the
                // result to withPropagationContext.
                val previous = payload as PropagationContext
                val monitored = io.sentry.j2(scope, previous, 1)
                scope.withPropagationContext(monitored)
            }
        }
    }

    override fun onComplete(task: PendingTask) {
        when (mode) {
            3 -> {
                // Mode 3 completes the payload intent through WakefulIntents.
                WakefulIntents.complete(payload as Intent)
            }
            4 -> {
                val completion = payload as TaskCompletion
                // Mode 4 completes the payload's task source with a null result.
                completion.source.setResult(null)
            }
            else -> {
                (payload as ScheduledFuture<*>).cancel(false)
            }
        }
    }

    /**
     * Fixes mode 8 for a transaction payload, the mode `run` uses to wrap the transaction in a
     * ScopeTransactionTask.
     */
    constructor(source: io.sentry.android.core.i, payload: ITransaction) : this(8, payload)
}
