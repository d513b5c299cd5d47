/*
 * Robolectric tests of camera shutdown and of stream configuration queries made through
 * DispatchHolder. Each test builds a fresh runtime with its own coordinator executor and a chosen
 * state. The release tests check, for each starting state, which futures, executors and holder
 * fields the shutdown touches.
 */
package unnamed

import android.graphics.ImageFormat
import android.util.Size
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * Each call creates a new coordinator, so no two tests share an executor.
     */
    private fun runtime(state: Int) = CameraRuntime(CoordinatorHolder(Executors.newSingleThreadExecutor())).also { it.state = state }

    @Test
    fun streamConfigurationAnswers() {
        val size = Size(640, 480)
        // The map advertises a single 640x480 output size for format 0x21.
        val holder = DispatchHolder(0, StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21, size).build())
        assertArrayEquals(arrayOf(size), holder.getOutputSizes(ImageFormat.JPEG))
        assertEquals(0L, holder.getOutputMinFrameDuration(ImageFormat.JPEG, size))
        assertTrue(ImageFormat.JPEG in holder.getOutputFormats()!!)
        // With a null map, the size and format lists come back null, while the minimum frame
        // duration is still 0.
        val empty = DispatchHolder(0, null)
        assertNull(empty.getOutputSizes(ImageFormat.JPEG))
        assertEquals(0L, empty.getOutputMinFrameDuration(ImageFormat.JPEG, size))
        assertNull(empty.getOutputFormats())
    }

    @Test
    fun releaseShutsAnInitializedRuntimeDown() {
        var closed = false
        // State 4 with a pending init future is the case in which release runs the whole shutdown.
        val runtime = runtime(4)
        val provider = CameraProviderHolder()
        provider.configure(runtime, RuntimeEnvironment.getApplication())
        provider.initFuture = CompletableFuture<Any>()
        // A lambda AutoCloseable that records whether it was closed.
        provider.cameraMap["0"] = AutoCloseable { closed = true }
        provider.cameraIds += "0"
        DispatchHolder(0, provider).releaseCamera(Exception())
        assertTrue(closed)
        // The shutdown future must resolve to null within five seconds and must be the same object
        // the runtime stores.
        assertNull(provider.shutdownFuture!!.get(5, SECONDS))
        assertSame(runtime.shutdownFuture, provider.shutdownFuture)
        assertTrue(runtime.coordinatorHolder.coordinator.awaitTermination(5, SECONDS) && runtime.executor.isShutdown)
        // Release must leave the runtime in state 5 and clear the init future, the camera map, the
        // ids, the runtime and the context.
        assertEquals(5, runtime.state)
        assertTrue(provider.initFuture == null && provider.cameraMap.isEmpty() && provider.cameraIds.isEmpty())
        assertTrue(provider.runtime == null && provider.context == null)
    }

    @Test
    fun releaseInOtherStates() {
        // Starting from state 1, release also ends in state 5 and hands back the shared immediate
        // null future.
        val runtime = runtime(1)
        val provider = CameraProviderHolder()
        provider.configure(runtime, null)
        DispatchHolder(0, provider).releaseCamera(Exception())
        assertEquals(5, runtime.state)
        assertSame(ImmediateFuture.NULL_FUTURE, provider.shutdownFuture)

        // State 2 must be refused with exactly this initializing message.
        provider.configure(runtime(2), null)
        val error = assertThrows(IllegalStateException::class.java) { DispatchHolder(0, provider).releaseCamera(Exception()) }
        assertEquals("CameraX could not be shutdown when it is initializing.", error.message)

        // A holder that was never configured gets the immediate null future.
        val alone = CameraProviderHolder()
        DispatchHolder(0, alone).releaseCamera(Exception())
        assertSame(ImmediateFuture.NULL_FUTURE, alone.shutdownFuture)
    }
}
