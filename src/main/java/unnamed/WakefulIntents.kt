/*
 * Holds a partial wake lock for each started intent. start tags the intent with a fresh id extra,
 * maps that id to a new lock that is not reference counted, and acquires it. complete reads the id
 * back, removes its lock and releases it.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.PowerManager

// Keeps a partial wake lock for each started intent until that intent is completed.
object WakefulIntents {
    private const val EXTRA_ID = "unnamed.wakelockid"
    private val locks = HashMap<Int, PowerManager.WakeLock>()
    private var nextId = 1

    fun start(context: Context, intent: Intent) {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "unnamed:wakeful")
        lock.setReferenceCounted(false)
        synchronized(locks) {
            val id = nextId++
            intent.putExtra(EXTRA_ID, id)
            locks[id] = lock
        }
        lock.acquire()
    }

    fun complete(intent: Intent) {
        val id = intent.getIntExtra(EXTRA_ID, 0)
        synchronized(locks) { locks.remove(id) }?.release()
    }
}
