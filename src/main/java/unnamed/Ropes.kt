/*
 * Byte sequences that are either one flat array or a rope joining two sequences, plus small types
 * for digest updates, lifecycle state and named threads. RopeSequence caches its combined length
 * and keeps a table of Fibonacci numbers.
 */
package unnamed

import java.security.MessageDigest
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicReference

abstract class ByteSequence {
    abstract fun size(): Int

    abstract fun isFlat(): Boolean
}

class FlatSequence(@JvmField val bytes: ByteArray) : ByteSequence() {
    override fun size() = bytes.size

    override fun isFlat() = true
}

/**
 * totalLength is summed once, from the children's sizes, at construction time.
 */
class RopeSequence(@JvmField val left: ByteSequence, @JvmField val right: ByteSequence) : ByteSequence() {
    @JvmField
    val totalLength = left.size() + right.size()

    override fun size() = totalLength

    override fun isFlat() = false

    companion object {
        @JvmField
        val MIN_LENGTH_BY_DEPTH = (generateSequence(1 to 1) { (a, b) -> b to a + b }.map { it.first }.takeWhile { it > 0 } + Int.MAX_VALUE)
            .toList().toIntArray()
    }
}

interface DigestKeyUpdater {
    fun updateDigest(token: ByteArray, param: Any?, receiver: MessageDigest)
}

interface StateOwner

enum class LifecycleState { PENDING, CREATING, CREATED }

typealias AtomicStateRef = AtomicReference<LifecycleState>

object AtomicStates {
    fun of(state: LifecycleState) = AtomicStateRef(state)
}

/**
 * Every thread this factory creates gets the same name.
 */
class NamedThreadFactory(private val name: String) : ThreadFactory {
    override fun newThread(r: Runnable) = Thread(r, name)
}

class EntryRegistry : HashMap<Any?, Any?>()
