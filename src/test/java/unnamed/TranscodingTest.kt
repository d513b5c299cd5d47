/*
 * Drives DispatchHolder.transcodeImage through a TranscodeJob with a fake factory and transcoder,
 * and records every consumer and listener callback as a string in one ordered list. The fake
 * transcoder writes the png bytes and returns whatever transcode status the case picks, so each
 * test compares the recorded events.
 */
package unnamed

import android.graphics.ColorSpace
import android.util.Size
import java.io.OutputStream
import java.nio.ByteBuffer
import org.junit.Assert.*
import org.junit.Test

class TranscodingTest {
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1)
    private val events = ArrayList<String>()

    /**
     * Clears events first because one test calls run several times and each call must return only
     * its own events.
     */
    private fun run(input: ByteArray?, transcodeStatus: Int, resultStatus: Int): List<String> {
        events.clear()
        val recorder = object : ImageConsumer, ProducerListener {
            override fun onNewResult(status: Int, image: EncodedImageHolder?) {
                // Logs the status, the image format and whether the buffer holds exactly the png
                // bytes; both are null when no image is given.
                events += "result $status ${image?.imageFormat} ${image?.reference?.get()?.array()?.contentEquals(png)}"
            }

            override fun onFailure(t: Throwable) {
                events += "failure ${t.message}"
            }

            override fun onStart(context: ProducerContext, name: String) {
                events += "start $name"
            }

            override fun onFinished(context: ProducerContext, name: String, extras: ExtraInfoMap?) {
                events += "finished ${extras!!["Image format"]} ${extras["Transcoding result"]} ${extras["Transcoder id"]}"
            }

            override fun onFailed(context: ProducerContext, name: String, t: Throwable, extras: ExtraInfoMap?) {
                events += "failed"
            }
        }
        val transcoder = object : ImageTranscoder {
            override fun transcode(image: EncodedImageHolder, out: OutputStream, rotationOptions: Int, resizeOptions: Size?, colorSpace: ColorSpace?): TranscodeResult {
                out.write(png)
                // Returns UNKNOWN as the format, yet the cases expect PNG on results, so the
                // result's format is not taken from this value.
                return TranscodeResult(transcodeStatus, ImageFormatType.UNKNOWN)
            }

            override fun identifier() = "test"
        }
        val factory = object : ImageTranscoderFactory {
            override fun createImageTranscoder(format: ImageFormatType?, resizingEnabled: Boolean): ImageTranscoder {
                events += "transcode $format"
                return transcoder
            }
        }
        val job = TranscodeJob(recorder, factory, ProducerContext(recorder, ImageRequest(0, null)), PoolProvider(lazy { ByteArrayPool(intArrayOf(16)) }), true)
        DispatchHolder(0, job).transcodeImage(input?.let { EncodedImageHolder(SharedReference.of(ByteBuffer.wrap(it))) }, resultStatus)
        return events
    }

    @Test
    fun transcodedImageReachesTheConsumer() {
        assertEquals(
            listOf("transcode JPEG", "start ResizeAndRotateProducer", "finished JPEG 1 test", "result 1 PNG true"),
            run(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0), 1, 1)
        )
    }

    @Test
    fun partialFailedAndEmptyResults() {
        // Status 0 from both the transcoder and the caller is expected to reach the consumer as
        // 16.
        assertEquals("result 16 PNG true", run(png, 0, 0).last())
        // Transcode status 2 fires the listener's onFailed; only with result status 1 does the
        // consumer also get onFailure, as the next line shows for 0.
        assertEquals(listOf("failed", "failure Error while transcoding the image"), run(png, 2, 1).takeLast(2))
        assertEquals("failed", run(png, 2, 0).last())
        // A null image skips the factory and the listener entirely, and status 5 passes straight
        // to the consumer.
        assertEquals(listOf("result 5 null null"), run(null, 1, 5))
    }
}
