package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

fun interface Clock {
    fun time(): Long
}

/**
 * The event store: transport contexts, the events that point to them, the dropped-event log and
 * the one-row global state that holds the last metrics upload time.
 */
class EventDatabase(
    context: Context,
    @JvmField val clock: Clock = Clock { System.currentTimeMillis() }
) : SQLiteOpenHelper(context, "events.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT)")
        db.execSQL("CREATE TABLE events (context_id INTEGER NOT NULL REFERENCES transport_contexts(_id))")
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL)")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms BIGINT NOT NULL)")
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf<Any>(clock.time()))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun open(): SQLiteDatabase = writableDatabase
}

// Payload of mode 0: the store whose dropped-event log is cleared.
class StoreOwner(@JvmField val store: EventDatabase)

// Payload of the reschedule job: the store to read and the scheduler to hand each context to.
class UploadTask(@JvmField val store: EventDatabase, @JvmField val scheduler: WorkScheduler)
