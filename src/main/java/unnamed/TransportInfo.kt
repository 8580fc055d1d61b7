package unnamed

enum class Priority { DEFAULT, VERY_LOW, HIGHEST }

object PriorityMapping {
    // The table stores a priority as its ordinal.
    fun fromInt(value: Int): Priority = Priority.entries[value]
}

// A destination for stored events: which backend, at what priority, with what extra bytes.
class TransportInfo(val backendName: String?, val priority: Priority?, val extras: ByteArray?) {

    class Builder {
        private var backendName: String? = null
        var priority: Priority? = null
        var extras: ByteArray? = null

        fun setBackendName(name: String?): Builder {
            backendName = name
            return this
        }

        fun build() = TransportInfo(backendName, priority, extras)
    }

    companion object {
        fun builder() = Builder()
    }
}
