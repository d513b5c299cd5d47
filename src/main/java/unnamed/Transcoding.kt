/*
 * Types for transcoding an encoded image held in a shared byte buffer. TranscodeJob carries the
 * consumer, the transcoder factory, the producer context, the pool provider and the resize flag,
 * and it builds the string map reported to a ProducerListener. PooledOutputStream writes into a
 * buffer borrowed from a MemoryPool. EncodedImageHolder detects its format lazily from the bytes
 * its SharedReference holds, and SharedReference refuses access once it is closed.
 */
package unnamed

import android.graphics.ColorSpace
import android.util.Size
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer

interface JobRunner {
    fun transcodeImage(item: EncodedImageHolder?, resultStatus: Int)
}

typealias ExtraInfoMap = Map<String, String>

class TranscodeJob(
    @JvmField val consumer: ImageConsumer,
    @JvmField val transcoderFactory: ImageTranscoderFactory,
    @JvmField val producerContext: ProducerContext,
    @JvmField val poolProvider: PoolProvider,
    @JvmField val resizingEnabled: Boolean
) {
    // Values are turned into strings as they are, so a null size becomes the text null. For
    // example, a JPEG with no requested size and status 1 gives the entries JPEG, null and 1.
    fun buildExtraMap(image: EncodedImageHolder, resizeOptions: Size?, result: TranscodeResult, transcoderId: String): ExtraInfoMap = mapOf(
        "Image format" to image.imageFormat.toString(),
        "Requested size" to resizeOptions.toString(),
        "Transcoding result" to result.status.toString(),
        "Transcoder id" to transcoderId
    )
}

interface ImageConsumer {
    fun onNewResult(status: Int, image: EncodedImageHolder?)

    fun onFailure(t: Throwable)
}

interface ImageTranscoderFactory {
    fun createImageTranscoder(format: ImageFormatType?, resizingEnabled: Boolean): ImageTranscoder
}

interface ImageTranscoder {
    fun transcode(image: EncodedImageHolder, out: OutputStream, rotationOptions: Int, resizeOptions: Size?, colorSpace: ColorSpace?): TranscodeResult

    fun identifier(): String
}

interface ProducerListener {
    fun onStart(context: ProducerContext, name: String)

    fun onFinished(context: ProducerContext, name: String, extras: ExtraInfoMap?)

    fun onFailed(context: ProducerContext, name: String, t: Throwable, extras: ExtraInfoMap?)
}

class TranscodeResult(@JvmField val status: Int, @JvmField val outputFormat: ImageFormatType?)

class ProducerContext(@JvmField val listener: ProducerListener, @JvmField val request: ImageRequest)

class ImageRequest(@JvmField val rotationOptions: Int, @JvmField val resizeOptions: Size?)

class PoolProvider(@JvmField val lazyPool: Lazy<Any>)

class PooledOutputStream(private val pool: MemoryPool, initialSize: Int) : ByteArrayOutputStream(0) {
    init {
        // Replaces the zero-length buffer from the super constructor with one borrowed from the
        // pool, which may be larger than initialSize.
        buf = pool.get(initialSize)
    }

    /**
     * toByteArray copies only the bytes written so far, so the ByteBuffer has exactly that length
     * and does not share the pooled array.
     */
    fun toByteBuffer(): ByteBuffer = ByteBuffer.wrap(toByteArray())

    override fun close() {
        // After the stream has grown, buf may be a new array rather than the borrowed one, and
        // whichever array is current goes to the pool. Swapping in an empty array means a second
        // close puts nothing back.
        if (buf.isNotEmpty()) pool.put(buf)
        buf = ByteArray(0)
    }
}

class SharedReference<T> private constructor(private var value: T?) {
    /**
     * Throws once close has run. Calling close again has no further effect.
     */
    fun get(): T = value ?: throw IllegalStateException("SharedReference is closed")

    fun close() {
        value = null
    }

    companion object {
        fun <T> of(value: T) = SharedReference(value)

        fun closeSafely(ref: SharedReference<*>?) {
            ref?.close()
        }
    }
}

class EncodedImageHolder(@JvmField val reference: SharedReference<ByteBuffer>) {
    var imageFormat: ImageFormatType? = null
    var colorSpace: ColorSpace? = null

    fun initialize() {
        // Throws if the reference has already been closed.
        imageFormat = ImageFormatType.of(reference.get())
    }

    fun ensureMetadata() {
        // Detects the format only once, and a format that was set beforehand is kept.
        if (imageFormat == null) initialize()
    }

    fun close() = reference.close()
}

enum class ImageFormatType {
    JPEG, PNG, UNKNOWN;

    companion object {
        fun of(bytes: ByteBuffer): ImageFormatType {
            // Uses absolute get(index) counted from 0, so the buffer's position is not moved. A
            // buffer shorter than the header never matches.
            fun startsWith(vararg head: Int) = bytes.limit() >= head.size && head.indices.all { (bytes.get(it).toInt() and 0xFF) == head[it] }
            // For example, bytes FF D8 E0 give JPEG, bytes 89 50 4E 47 0D give PNG, and a single
            // FF gives UNKNOWN.
            return if (startsWith(0xFF, 0xD8)) JPEG else if (startsWith(0x89, 0x50, 0x4E, 0x47)) PNG else UNKNOWN
        }
    }
}
