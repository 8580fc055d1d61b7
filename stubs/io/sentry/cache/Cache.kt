// Stand-in for the crash-reporting SDK's obfuscated build (package io.sentry.cache).
package io.sentry.cache

import io.sentry.SentryOptions
import java.io.File

class PersistingScopeObserver(@JvmField val a: SentryOptions)

// A cache holding the options.
class a(@JvmField val k: SentryOptions)

object b {
    // The named dir under the options' cache dir, made; null without a cache dir.
    fun b(name: String, options: SentryOptions): File? {
        val cacheDir = options.cacheDirPath ?: return null
        return File(cacheDir, name).apply { mkdirs() }
    }
}
