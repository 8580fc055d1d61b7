// Stand-in for the crash-reporting SDK's obfuscated build (package io.sentry.cache.tape).
package io.sentry.cache.tape

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

// A queue of entries.
interface f

// A queue kept in memory.
class b : f

// A queue file: a header of a magic number and the entry count. An empty file gets an empty
// header; a header that can't be read throws IOException.
class i(@JvmField val file: File, private val raf: RandomAccessFile, @JvmField val max: Int, private val readOnly: Boolean) {
    @JvmField val size: Int

    init {
        if (raf.length() == 0L && !readOnly) {
            raf.writeInt(MAGIC)
            raf.writeInt(0)
        }
        raf.seek(0)
        if (raf.length() < HEADER_LENGTH || raf.readInt() != MAGIC) throw IOException("Unreadable queue header: $file")
        size = raf.readInt()
    }

    companion object {
        private const val MAGIC = 0x51554555
        const val HEADER_LENGTH = 8

        fun s(file: File, readOnly: Boolean) = RandomAccessFile(file, if (readOnly) "r" else "rwd")
    }
}

// A queue file whose entries go through the converter.
class d(@JvmField val file: i, @JvmField val converter: io.sentry.r) : f
