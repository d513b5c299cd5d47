/*
 * Plain JUnit tests, run through DispatchHolder, of pushing rope segments, updating digests,
 * checking lifecycle state, and naming pool threads.
 */
package unnamed

import java.security.MessageDigest
import java.util.Stack
import java.util.concurrent.ThreadPoolExecutor
import org.junit.Assert.*
import org.junit.Test

class RopesTest {
    /**
     * Flattens a sequence in order, left bytes before right bytes.
     */
    private fun bytes(s: ByteSequence): ByteArray = if (s is RopeSequence) bytes(s.left) + bytes(s.right) else (s as FlatSequence).bytes

    @Test
    fun pushedRopeIsBalancedInOrder() {
        // Forty flat pieces of 1 to 7 bytes each, sized n % 7 + 1, joined left to right into a
        // deep left-leaning rope.
        val rope = (1..40).map { n -> FlatSequence(ByteArray(n % 7 + 1) { n.toByte() }) }.reduce<ByteSequence, ByteSequence> { a, b -> RopeSequence(a, b) }
        val holder = DispatchHolder(0)
        holder.pushSegment(rope)
        @Suppress("UNCHECKED_CAST")
        val stack = holder.payload as Stack<ByteSequence>
        // The stack must hold the same bytes in the same order, with more than one entry and sizes
        // that strictly shrink toward the top.
        assertArrayEquals(bytes(rope), stack.map(::bytes).reduce { a, b -> a + b })
        assertTrue(stack.size > 1 && stack.zipWithNext().all { (below, above) -> above.size() < below.size() })

        val odd = object : ByteSequence() {
            override fun size() = 0

            override fun isFlat() = false
        }
        // A ByteSequence that is neither flat nor a rope is rejected with a message naming its
        // class.
        val error = assertThrows(IllegalArgumentException::class.java) { holder.pushSegment(odd) }
        assertEquals("Has a new type of ByteString been created? Found ${odd.javaClass}", error.message)
    }

    @Test
    fun digestTakesTheTokenThenTheId() {
        val digest = MessageDigest.getInstance("SHA-256")
        // The token comes first, and 258 follows it as the four big-endian bytes 0, 0, 1, 2.
        DispatchHolder(20).updateDigest(byteArrayOf(9), 258, digest)
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(byteArrayOf(9, 0, 0, 1, 2)), digest.digest())
        // The digest() call above reset the digest. A null id writes neither the token nor the id,
        // so the result equals the hash of empty input.
        DispatchHolder(20).updateDigest(byteArrayOf(9), null, digest)
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(), digest.digest())
    }

    @Test
    fun stateMovesToCreatedUnlessCreating() {
        val holder = DispatchHolder(object : StateOwner {})
        // A fresh owner must end in CREATED.
        holder.checkNotInitializing()
        assertEquals(LifecycleState.CREATED, (holder.payload as AtomicStateRef).get())
        // A holder that is already CREATING must throw NullPointerException.
        assertThrows(NullPointerException::class.java) { DispatchHolder(14, AtomicStates.of(LifecycleState.CREATING)).checkNotInitializing() }
    }

    @Test
    fun poolThreadsCarryTheName() {
        // The payload is a ThreadPoolExecutor whose threads carry the factory's name.
        val pool = DispatchHolder(NamedThreadFactory("worker")).payload as ThreadPoolExecutor
        assertEquals("worker", pool.submit<String> { Thread.currentThread().name }.get())
        pool.shutdown()
    }
}
