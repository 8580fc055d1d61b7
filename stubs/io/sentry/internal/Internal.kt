// Stand-in for the crash-reporting SDK's obfuscated build (package io.sentry.internal).
package io.sentry.internal

class InternalServices {
    class HybridSdkServices
}
