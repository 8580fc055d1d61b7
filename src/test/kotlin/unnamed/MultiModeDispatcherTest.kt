/*
 * Robolectric tests that pin down MultiModeDispatcher mode by mode. Each test builds the payload a
 * mode expects, calls one callback method, and checks the effect on scopes, the event store,
 * loopers, wake locks or futures. The log list, the screen list and the single-thread executor are
 * instance fields, so each test gets its own, and assertions compare whole lists.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import io.sentry.*
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.j1
import io.sentry.android.core.m1
import io.sentry.android.core.p0
import io.sentry.android.replay.capture.*
import io.sentry.cache.PersistingScopeObserver
import io.sentry.internal.InternalServices
import io.sentry.protocol.SentryId
import io.sentry.transport.ICurrentDateProvider
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MultiModeDispatcherTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val logged = ArrayList<String>()
    private val logger = object : Logger() {
        override fun v(message: String, level: SentryLevel) { logged += message }
        override fun n(level: SentryLevel, message: String, throwable: Throwable?) { logged += message }
    }

    /**
     * The stub Scope exposes its propagation context only through this callback, which runs
     * synchronously, so held is set before the return.
     */
    private fun propagationOf(scope: Scope): PropagationContext {
        var held: PropagationContext? = null
        scope.withPropagationContext { held = it }
        return held!!
    }

    @Test fun clockScalesMillisToNanos() {
        // Worked number: the provider returns 1500 ms, so a() reports 1500 × 1,000,000 =
        // 1,500,000,000 ns.
        val provider = object : ICurrentDateProvider { override fun g() = 1500L }
        assertEquals(1_500_000_000L, MultiModeDispatcher(0, provider).a().nanos)
    }

    /**
     * accept must install a new context, which is neither the one the scope held nor the one
     * passed in.
     */
    @Test fun installsFreshPropagationContext() {
        val scope = Scope()
        val old = propagationOf(scope)
        val given = PropagationContext()
        MultiModeDispatcher(0, scope).accept(given)
        assertNotSame(old, propagationOf(scope))
        assertNotSame(given, propagationOf(scope))
    }

    // Off the main thread, a post shows as a pending message on the main looper.
    private fun posts(span: j1): Boolean {
        // b() runs on a background thread, and join waits for it, so any post it made is queued
        // before isIdle is checked.
        Thread { MultiModeDispatcher(0, span).b() }.apply { start(); join() }
        val looper = shadowOf(Looper.getMainLooper())
        val posted = !looper.isIdle
        looper.idle()
        return posted
    }

    @Test fun postsScreenLoadActionOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val span = j1(WeakReference(activity), SentryAndroidOptions(), true)
        // The first call posts an action that marks the screen loaded; the second call sees the
        // screen loaded and posts nothing.
        assertTrue(posts(span))
        assertTrue(span.b(activity))
        assertFalse(posts(span))
    }

    @Test fun eachConditionStopsThePost() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ref = WeakReference(activity)
        // Each case suppresses the post: a cleared activity reference, null options, untracked
        // screen loads, or a start-state flag of true.
        assertFalse(posts(j1(WeakReference(null), SentryAndroidOptions(), true)))
        assertFalse(posts(j1(ref, null, true)))
        assertFalse(posts(j1(ref, SentryAndroidOptions(), false)))
        p0.o.n = true
        // p0.o is a process-wide singleton, so the flag is reset in finally to keep it out of
        // other tests.
        try { assertFalse(posts(j1(ref, SentryAndroidOptions(), true))) } finally { p0.o.n = null }
    }

    private fun query(db: EventDatabase, sql: String) =
        db.open().rawQuery(sql, null).use { it.moveToFirst(); it.getLong(0) }

    @Test fun clearsDroppedLogAndStampsUploadTime() {
        val db = EventDatabase(app) { 1234L }
        db.open().execSQL("INSERT INTO log_event_dropped VALUES (?)", arrayOf("a"))
        MultiModeDispatcher(0, StoreOwner(db)).perform()
        assertEquals(0L, query(db, "SELECT count(*) FROM log_event_dropped"))
        assertEquals(1234L, query(db, "SELECT last_metrics_upload_ms FROM global_log_event_state"))
    }

    @Test fun failingStatementCommitsNothing() {
        val db = EventDatabase(app)
        db.open().execSQL("INSERT INTO log_event_dropped VALUES (?)", arrayOf("a"))
        // Dropping the state table makes the stamp step fail. The dropped-event row survives,
        // which shows the clearing rolled back with it.
        db.open().execSQL("DROP TABLE global_log_event_state")
        assertThrows(Exception::class.java) { MultiModeDispatcher(0, StoreOwner(db)).perform() }
        assertEquals(1L, query(db, "SELECT count(*) FROM log_event_dropped"))
    }

    /**
     * Seeds contexts as rows of id, backend, priority ordinal and extras, plus one event per
     * listed id. It then runs mode 1 and returns one line per scheduler call.
     */
    private fun reschedule(vararg contexts: Array<Any?>, events: List<Int>): List<String> {
        val db = EventDatabase(app)
        contexts.forEach { db.open().execSQL("INSERT INTO transport_contexts VALUES (?, ?, ?, ?)", it) }
        events.forEach { db.open().execSQL("INSERT INTO events VALUES (?)", arrayOf(it)) }
        val got = ArrayList<String>()
        val scheduler = WorkScheduler { ctx, attempt, force ->
            got += "${ctx.backendName} ${ctx.priority} ${ctx.extras?.let { String(it) }} $attempt $force"
        }
        MultiModeDispatcher(1, UploadTask(db, scheduler)).perform()
        return got
    }

    @Test fun reschedulesEachContextWithEvents() {
        // Extras are stored as Base64 text and reach the scheduler decoded to the original bytes.
        // Priority 2 maps to HIGHEST, and two events on one context still give a single call with
        // attempt 1 and force false.
        val extras = Base64.encodeToString("x=1".toByteArray(), Base64.DEFAULT)
        assertEquals(listOf("cct HIGHEST x=1 1 false"), reschedule(arrayOf(1, "cct", 2, extras), events = listOf(1, 1)))
    }

    @Test fun skipsContextsWithoutEventsAndKeepsNullExtras() {
        // Context 2 has no events, so it is not scheduled. Context 1's null extras stays null, and
        // priority 0 maps to DEFAULT.
        val got = reschedule(arrayOf(1, "cct", 0, null), arrayOf(2, "idle", 1, null), events = listOf(1))
        assertEquals(listOf("cct DEFAULT null 1 false"), got)
    }

    @Test fun appliesHybridConfiguration() {
        val options = SentryAndroidOptions()
        val config = Sentry.OptionsConfiguration<SentryAndroidOptions> { it.maxBreadcrumbs = 7 }
        MultiModeDispatcher(0, config).configure(options, InternalServices.HybridSdkServices())
        assertEquals(7, options.maxBreadcrumbs)
    }

    @Test fun matchesInstancesOfListedClasses() {
        val matcher = MultiModeDispatcher(0, arrayOf<Class<*>>(ImageView::class.java, TextView::class.java))
        // Matching is by instance: Button counts because it extends TextView, while a plain View
        // matches neither entry.
        assertTrue(matcher.matches(Button(app)))
        assertFalse(matcher.matches(android.view.View(app)))
    }

    /**
     * Builds a transaction with one child whose finished flag is childDone, then reports a new
     * child finishing through e.
     */
    private fun finish(q: Long?, p: Boolean, finishRequested: Boolean, childDone: Boolean = false): w3 {
        val transaction = w3(PerformanceCollector(), FinishRequest(finishRequested, "ok"), TransactionOptions(q, p), listOf(z3().apply { finished = childDone }))
        MultiModeDispatcher(0, transaction).e(z3())
        return transaction
    }

    @Test fun collectsTrackerAndFinishes() {
        val transaction = finish(q = 5L, p = false, finishRequested = false)
        assertEquals(1, transaction.r!!.trackers.size)
        assertTrue(transaction.finished)
    }

    @Test fun finishRules() {
        // With p true, the transaction stays open while a child is unfinished and finishes once
        // all children are done. Without an idle timeout, it finishes only when a finish was
        // requested, and it takes that request's status.
        assertFalse(finish(q = 5L, p = true, finishRequested = false).finished)
        assertTrue(finish(q = 5L, p = true, finishRequested = false, childDone = true).finished)
        assertEquals("ok", finish(q = null, p = false, finishRequested = true).status)
        assertFalse(finish(q = null, p = false, finishRequested = false).finished)
    }

    @Test fun deliversAtTime() {
        var calls = 0
        val looper = shadowOf(Looper.getMainLooper())
        // The receiver is due 100 ms from now, so idling runs nothing, and advancing the clock by
        // 100 ms runs it exactly once.
        MultiModeDispatcher(0, DeliveryHost(Handler(Looper.getMainLooper())))
            .deliver(SystemClock.uptimeMillis() + 100) { calls++ }
        looper.idle()
        assertEquals(0, calls)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(1, calls)
    }

    private val screens = ArrayList<String?>()
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Records the new screen name and then the running thread's name. It throws for "Fail" so that
     * failure handling can be tested.
     */
    private val tracking = ScreenTracking(AtomicReference(null), Controller(Artifacts(ThreadChecker(), logger), executor)) { _, now ->
        screens += now
        screens += Thread.currentThread().name
        if (now == "Fail") throw IllegalStateException()
    }
    private val capture = w(Segment(Date(1234L)), SentryId(), tracking)

    @Test fun replayDateIsSegmentStart() {
        assertEquals(1234L, MultiModeDispatcher(0, capture).g())
    }

    @Test fun lazyValues() {
        val service = object : ISentryExecutorService {}
        val start = b3()
        val options = SentryOptions().apply { serializer = "json" }
        // Modes 9 and 15 return the payload itself, while mode 22 returns the serializer from the
        // cache's options.
        assertSame(service, MultiModeDispatcher(9, service).h())
        assertSame(start, MultiModeDispatcher(15, start).h())
        assertSame("json", MultiModeDispatcher(22, io.sentry.cache.a(options)).h())
    }

    private fun breadcrumbQueue(cacheDir: String?): Any? {
        val options = SentryOptions().apply { cacheDirPath = cacheDir; logger = this@MultiModeDispatcherTest.logger }
        return MultiModeDispatcher(0, PersistingScopeObserver(options)).h()
    }

    @Test fun fileQueueUnderScopeCache() {
        val queue = breadcrumbQueue(folder.root.path) as io.sentry.cache.tape.d
        assertEquals(File(folder.root, ".scope-cache/breadcrumbs.json"), queue.file.file)
    }

    @Test fun breadcrumbQueueFallbacks() {
        val file = File(folder.newFolder(".scope-cache"), "breadcrumbs.json")
        // A file whose header can't be read still yields a file-backed queue, now empty, and
        // nothing is logged for it.
        file.writeText("not a queue")
        assertEquals(0, (breadcrumbQueue(folder.root.path) as io.sentry.cache.tape.d).file.size)
        // With no cache dir, or with a directory in the file's place, the queue falls back to
        // memory, and each case logs the message checked below.
        assertTrue(breadcrumbQueue(null) is io.sentry.cache.tape.b)
        file.delete()
        File(file, "child").mkdirs()
        assertTrue(breadcrumbQueue(folder.root.path) is io.sentry.cache.tape.b)
        assertEquals(listOf("Cache dir is not set, cannot store in scope cache", "Failed to create breadcrumbs queue"), logged)
    }

    @Test fun bindsTransactionToScope() {
        val first = object : ITransaction {}
        val gesture = object : ITransaction {}
        val scope = Scope()
        // The empty scope binds first. The gesture transaction is then refused because the scope
        // already has one, but a fresh scope takes it.
        MultiModeDispatcher(io.sentry.android.core.i(), first).run(scope)
        MultiModeDispatcher(16, io.sentry.android.core.internal.gestures.f(gesture)).run(scope)
        assertSame(first, scope.transaction)
        val other = Scope()
        MultiModeDispatcher(16, io.sentry.android.core.internal.gestures.f(gesture)).run(other)
        assertSame(gesture, other.transaction)
    }

    @Test fun sessionTracking() {
        val session = Session(Date(5L))
        val scope = Scope().apply { this.session = session }
        val ref = AtomicReference<Session>()
        val flag = AtomicBoolean()
        MultiModeDispatcher(11, ref).run(scope)
        MultiModeDispatcher(14, flag).run(scope)
        assertSame(session, ref.get())
        assertTrue(flag.get())
    }

    @Test fun firstStartStaysAndNullSessionLeavesZero() {
        val tracker = m1()
        // A scope with no session leaves the start time at 0. After that, the first start, 5, is
        // kept, and a later start of 9 does not replace it.
        MultiModeDispatcher(12, tracker).run(Scope())
        assertEquals(0L, tracker.k.get())
        MultiModeDispatcher(12, tracker).run(Scope().apply { session = Session(Date(5L)) })
        MultiModeDispatcher(12, tracker).run(Scope().apply { session = Session(Date(9L)) })
        assertEquals(5L, tracker.k.get())
    }

    @Test fun scopeSnapshots() {
        val transaction = object : ITransaction {}
        val scope = Scope().apply { this.transaction = transaction; breadcrumbs += "a" }
        val slot = arrayOfNulls<ITransaction>(1)
        val crumbs = Ref.ObjectRef<Any>()
        MultiModeDispatcher(17, slot).run(scope)
        MultiModeDispatcher(20, crumbs).run(scope)
        // Seeing only "a" after "b" is added shows that mode 20 copies the breadcrumbs.
        scope.breadcrumbs += "b"
        assertSame(transaction, slot[0])
        assertEquals(listOf("a"), crumbs.element)
    }

    @Test fun replayScopeUpdate() {
        val scope = Scope().apply { screen = "com.app.MainActivity" }
        val empty = Ref.BooleanRef()
        // Mode 24 reports whether the scope's replay id is empty: true on a new scope, false after
        // mode 21 sets the capture's id.
        MultiModeDispatcher(24, empty).run(scope)
        assertTrue(empty.element)
        MultiModeDispatcher(21, capture).run(scope)
        // Draining the executor lets the background screen-change task finish before its effects
        // are checked.
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        assertEquals(capture.f(), scope.replayId)
        // Mode 21 keeps the part of the screen name after the last dot, stores it, and tells the
        // listener on the executor's thread.
        assertEquals("MainActivity", tracking.b.get())
        assertEquals("MainActivity", screens[0])
        assertNotEquals(Thread.currentThread().name, screens[1])
        MultiModeDispatcher(24, empty).run(scope)
        assertFalse(empty.element)
    }

    @Test fun unchangedScreenAndInlineFailure() {
        tracking.b.set("Main")
        // The stored screen already equals Main, so the listener is not called.
        MultiModeDispatcher(21, capture).run(Scope().apply { screen = "Main" })
        var thrown: Throwable? = null
        // Off the main thread, the change to Fail is reported before the thread ends. The
        // listener's exception goes to the capture's logger instead of the caller.
        Thread { try { MultiModeDispatcher(21, capture).run(Scope().apply { screen = "a.Fail" }) } catch (e: Throwable) { thrown = e } }
            .apply { start(); join() }
        assertNull(thrown)
        assertEquals("Fail", screens[0])
        assertEquals(2, screens.size)
        assertEquals(listOf("Failed to execute task CaptureStrategy.runInBackground"), logged)
    }

    @Test fun restoresPropagationContext() {
        val scope = Scope()
        val saved = PropagationContext()
        MultiModeDispatcher(1, saved).run(scope)
        assertSame(saved, propagationOf(scope))
    }

    private val task = object : PendingTask {}

    @Test fun completesWakefulIntent() {
        val intent = Intent()
        WakefulIntents.start(app, intent)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        // Mode 3 releases the wake lock that start acquired for this intent.
        MultiModeDispatcher(3, intent).onComplete(task)
        assertFalse(lock.isHeld)
    }

    @Test fun completionModes() {
        val source = TaskSource()
        // Mode 4 completes the task with null, and mode 5 cancels the held future.
        MultiModeDispatcher(4, TaskCompletion(source)).onComplete(task)
        assertTrue(source.task.isDone)
        assertNull(source.task.get())
        val future = Executors.newSingleThreadScheduledExecutor().schedule({}, 1, TimeUnit.HOURS)
        MultiModeDispatcher(5, future).onComplete(task)
        assertTrue(future.isCancelled)
    }
}
