/*
 * A synchronized pool of byte arrays, and a BufferedInputStream that borrows its buffer from that
 * pool and gives it back on release.
 */
package unnamed

import java.io.BufferedInputStream
import java.io.InputStream

interface StreamRewinder {
    fun rewind(): Any?
    fun flushStream()
}

class ByteArrayPool(@JvmField val bucketSizes: IntArray) {
    private val free = ArrayList<ByteArray>()

    @Synchronized
    fun get(size: Int): ByteArray {
        // Takes the first free array that is at least size bytes long, even if it is larger.
        // Otherwise it allocates the first bucket size that fits, or exactly size. With buckets
        // [1024, 4096] and an empty pool, get(2000) returns a 4096-byte array.
        val index = free.indexOfFirst { it.size >= size }
        return if (index >= 0) free.removeAt(index) else ByteArray(bucketSizes.firstOrNull { it >= size } ?: size)
    }

    @Synchronized
    fun put(array: ByteArray) {
        free.add(array)
    }
}

typealias MemoryPool = ByteArrayPool

class MarkableBufferedStream(input: InputStream, private val pool: ByteArrayPool?) : BufferedInputStream(input) {
    private var pooled: ByteArray? = pool?.get(buf.size)?.also { buf = it }

    @Synchronized
    fun release() {
        // pooled is non-null only when a pool was given, so pool!! cannot fail here. After
        // release, buf is null and the stream must not be read.
        pooled?.let { pool!!.put(it) }
        pooled = null
        buf = null
    }
}
