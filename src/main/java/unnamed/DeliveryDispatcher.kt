package unnamed

import android.os.Handler

// Payload of `deliver`: the Handler on whose thread the receivers are called.
class DeliveryHost(@JvmField val target: Handler)

object DeliveryDispatcher {
    // Posts the receiver's call at uptime `time` (SystemClock.uptimeMillis() base) on the target.
    fun dispatch(time: Long, receiver: Receiver, target: Handler) {
        target.postAtTime(receiver::receive, time)
    }
}
