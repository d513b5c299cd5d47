/*
 * Holds the state and helper tasks used to shut a camera runtime down. CameraProviderHolder keeps
 * the runtime, the context, the init and shutdown futures and the open cameras. CameraRuntime owns
 * a main-looper Handler, an integer state and its own single-thread executor, and it reaches a
 * second coordinator executor through CoordinatorHolder. The runnables close each AutoCloseable
 * camera (IndexedTask), stop the coordinator (ProviderTask) and count a latch down after another
 * task (LatchedRunnable). ShutdownResolver, when run through FutureBuilder, completes a future
 * only after the runtime's executor has terminated.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.function.Supplier

object CameraLog {
    fun report(tag: String, message: String, t: Throwable) {
        Log.e(tag, message, t)
    }
}

/**
 * consume receives a value, and releaseCamera receives the Throwable that caused the release.
 */
interface ResultCallback {
    fun consume(value: Any?)

    fun releaseCamera(inputThrowable: Throwable)
}

typealias ListenableResult = CompletableFuture<*>

/**
 * All fields are public and mutable, and lock is there for callers to guard them. configure must
 * run before a ProviderTask is built, because that task reads runtime when it is constructed.
 */
class CameraProviderHolder {
    @JvmField
    val lock = Any()

    @JvmField
    var runtime: CameraRuntime? = null

    @JvmField
    var context: Context? = null

    @JvmField
    var initFuture: ListenableResult? = null

    @JvmField
    var shutdownFuture: ListenableResult? = null

    @JvmField
    val cameraMap = HashMap<String, Any>()

    @JvmField
    val cameraIds = HashSet<String>()

    fun configure(runtime: CameraRuntime?, context: Context?) {
        this.runtime = runtime
        this.context = context
    }
}

class CoordinatorHolder(@JvmField val coordinator: ExecutorService)

class CameraRuntime(@JvmField val coordinatorHolder: CoordinatorHolder) {
    @JvmField
    val lock = Any()

    /**
     * Posts to the main thread's looper.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /**
     * Starts at 1. StateIndex.of maps it to a zero-based index, so 1 gives 0 and 5 gives 4.
     */
    @JvmField
    var state = 1

    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Starts as the shared, already completed null future until a shutdown replaces it.
     */
    @JvmField
    var shutdownFuture: ListenableResult = ImmediateFuture.NULL_FUTURE

    companion object {
        fun shutdownExecutor(executor: ExecutorService) = executor.shutdown()
    }
}

object StateIndex {
    fun of(state: Int) = state - 1
}

object ImmediateFuture {
    @JvmField
    val NULL_FUTURE: ListenableResult = CompletableFuture.completedFuture(null)
}

object FutureBuilder {
    /**
     * Runs resolver on the common ForkJoinPool. The future completes with resolver's return value,
     * or completes exceptionally if resolver throws.
     */
    fun getFuture(resolver: Supplier<Any?>): ListenableResult = CompletableFuture.supplyAsync(resolver)
}

class ShutdownResolver(kind: Int, private val camera: CameraRuntime) : Supplier<Any?> {
    override fun get(): Any? {
        // Blocks a pool thread until the runtime's executor has terminated. If that executor is
        // never shut down, this call in effect never returns.
        camera.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS)
        return null
    }
}

class IndexedTask(kind: Int, private val holder: CameraProviderHolder) : Runnable {
    override fun run() {
        // Values that are not AutoCloseable are skipped, and the map itself is left as it is.
        for (camera in holder.cameraMap.values) (camera as? AutoCloseable)?.close()
    }
}

class LatchedRunnable(private val task: Runnable, kind: Int, private val latch: java.util.concurrent.CountDownLatch) : Runnable {
    override fun run() {
        // If task throws, countDown is not reached.
        task.run()
        latch.countDown()
    }
}

class ProviderTask(kind: Int, holder: CameraProviderHolder) : Runnable {
    /**
     * Read at construction, so the holder's runtime must already be set or the !! throws
     * NullPointerException.
     */
    private val coordinator = holder.runtime!!.coordinatorHolder.coordinator

    override fun run() = coordinator.shutdown()
}

object ThreadChecks {
    fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()
}

object StateChecks {
    fun checkState(message: String, ok: Boolean) {
        if (!ok) throw IllegalStateException(message)
    }
}

object ExecutorUtil {
    fun submit(executor: ExecutorService, task: Runnable) = executor.submit(task)
}

class WrappedException(cause: Throwable) : RuntimeException(cause)
