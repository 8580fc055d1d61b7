/*
 * Runs the README's example on the event store: it seeds three transport contexts and three
 * events, then clears the dropped-event log and stamps the upload time (mode 0), prints that time,
 * and reschedules uploads (mode 1).
 */
package unnamed

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The README's example.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun run() {
        val store = EventDatabase(RuntimeEnvironment.getApplication())
        val db = store.open()
        db.execSQL("INSERT INTO transport_contexts VALUES (?, ?, ?, ?)", arrayOf<Any?>(1, "cct", 2, "eD0x"))
        db.execSQL("INSERT INTO transport_contexts VALUES (?, ?, ?, ?)", arrayOf<Any?>(2, "gcs", 0, null))
        db.execSQL("INSERT INTO transport_contexts VALUES (?, ?, ?, ?)", arrayOf<Any?>(3, "idle", 1, null))
        // Context 1 gets two events, context 2 one and context 3 none, so only contexts 1 and 2
        // reach the scheduler, once each.
        for (context in listOf(1, 1, 2)) db.execSQL("INSERT INTO events VALUES (?)", arrayOf(context))

        MultiModeDispatcher(0, StoreOwner(store)).perform()
        db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", null).use {
            it.moveToFirst()
            println("last_metrics_upload_ms = ${it.getLong(0)}")
        }

        val scheduler = WorkScheduler { ctx, attempt, force ->
            println("schedule ${ctx.backendName} ${ctx.priority} extras=${ctx.extras?.let { String(it) }} attempt=$attempt force=$force")
        }
        // Priorities 2 and 0 print as HIGHEST and DEFAULT because they are stored as ordinals.
        MultiModeDispatcher(1, UploadTask(store, scheduler)).perform()
    }
}
