package unnamed

import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.Scope

// Binds a transaction to the scope when the scope has none: the payload itself (mode 15) or the
// gesture tracker's transaction (mode 18). A scope that already holds a transaction keeps it.
class ScopeTransactionTask(
    private val mode: Int,
    private val payload: Any?,
    private val scope: IScope
) : Scope.IWithTransaction {
    override fun accept(transaction: ITransaction?) {
        if (transaction != null) return
        scope.transaction = when (mode) {
            18 -> (payload as io.sentry.android.core.internal.gestures.f).transaction
            else -> payload as ITransaction
        }
    }
}
