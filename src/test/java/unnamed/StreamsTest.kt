/*
 * Checks that a DispatchHolder gives back all four bytes after a three-byte read once rewound, and
 * that after flushStream the pool returns the very same 8192-byte array.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.InputStream
import org.junit.Assert.*
import org.junit.Test

class StreamsTest {
    @Test
    fun rewindsToTheStartAndGivesTheBufferBack() {
        val pool = ByteArrayPool(intArrayOf(8192))
        val buffer = ByteArray(8192)
        pool.put(buffer)
        val holder = DispatchHolder(ByteArrayInputStream(byteArrayOf(1, 2, 3, 4)), pool)
        (holder.payload as InputStream).read(ByteArray(3))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), (holder.rewind() as InputStream).readBytes())
        holder.flushStream()
        assertSame(buffer, pool.get(8192))
    }
}
