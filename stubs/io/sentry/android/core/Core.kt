// Stand-in for the crash-reporting SDK's obfuscated build (package io.sentry.android.core).
package io.sentry.android.core

import android.app.Activity
import io.sentry.IScope
import io.sentry.Sentry
import io.sentry.SentryOptions
import io.sentry.Session
import io.sentry.internal.InternalServices
import io.sentry.time.Stopwatch
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class SentryAndroidOptions : SentryOptions()

object SentryAndroid {
    fun d(config: Sentry.OptionsConfiguration<SentryAndroidOptions>, options: SentryAndroidOptions, services: InternalServices.HybridSdkServices) {
        config.configure(options)
    }

    fun a(flag: AtomicBoolean, scope: IScope) {
        flag.set(scope.session != null)
    }
}

object InternalSentrySdk {
    fun interface OptionsAndServicesConfiguration {
        fun configure(options: SentryAndroidOptions, servicesLocator: InternalServices.HybridSdkServices)
    }

    fun f(ref: AtomicReference<Session>, scope: IScope) {
        ref.set(scope.session)
    }
}

class SentryPerformanceProvider {
    companion object {
        // The app-start stopwatch.
        @JvmField val p = Stopwatch()
    }
}

// A screen-load callback.
interface m2 {
    fun b()
}

// A screen-load span: p the activity, n the options, o whether screen loads are tracked.
class j1(
    @JvmField val p: WeakReference<Activity>?,
    @JvmField val n: SentryAndroidOptions?,
    @JvmField val o: Boolean
) {
    private val loaded = WeakHashMap<Activity, Boolean>()

    // Whether the screen of this activity has been loaded.
    fun b(activity: Activity) = synchronized(loaded) { loaded.containsKey(activity) }

    fun a(activity: Activity) {
        synchronized(loaded) { loaded[activity] = true }
    }
}

// The SDK's start state: n is whether the SDK is initialized, null while unknown.
class p0 {
    @JvmField var n: Boolean? = null

    companion object {
        @JvmField val o = p0()
    }
}

class i

// The session tracker: k is the start time of the first session seen on the scope.
class m1 {
    @JvmField val k = AtomicLong()
}
