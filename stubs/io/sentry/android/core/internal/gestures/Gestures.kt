// Stand-in for the crash-reporting SDK's obfuscated build (package io.sentry.android.core.internal.gestures).
package io.sentry.android.core.internal.gestures

import io.sentry.ITransaction

// A gesture tracker and the transaction it started.
class f(@JvmField val transaction: ITransaction)
