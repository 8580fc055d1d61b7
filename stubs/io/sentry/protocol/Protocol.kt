// Stand-in for the crash-reporting SDK's obfuscated build (package io.sentry.protocol).
package io.sentry.protocol

import java.util.UUID

data class SentryId(val id: String = UUID.randomUUID().toString().replace("-", "")) {
    companion object {
        @JvmField val EMPTY_ID = SentryId("0".repeat(32))
    }
}
