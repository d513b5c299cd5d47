/*
 * Robolectric tests, run through DispatchHolder, of Binder request dispatch, status callbacks,
 * task completion and the handling of scan failures. They use a service binder that records
 * everything it receives.
 */
package unnamed

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import com.google.android.gms.common.internal.ServiceStandIn
import com.google.mlkit.vision.documentscanner.internal.GmsDocumentScanningDelegateActivity
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayServicesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val standIn = ServiceStandIn("service")
    private val client = RequestClient(context, RequestService(standIn, "service"))

    @Test
    fun callsReachTheServiceAndCompleteTheTask() {
        val source = TaskSource()
        // The request's bundle must arrive as the second item received, and status 0 must complete
        // the task with 0.
        DispatchHolder(object : RequestOrigin {}, ServiceRequest(Bundle().apply { putString("key", "value") })).accept(client, source)
        assertEquals("value", (standIn.received[1] as Bundle).getString("key"))
        assertEquals(0, source.task.result)

        val intent = PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        val second = TaskSource()
        // Kind 2 sends the PendingIntent followed by the package name.
        DispatchHolder(2, intent).accept(client, second)
        assertEquals(listOf(intent, context.packageName), standIn.received.drop(1))
        assertEquals(0, second.task.result)
    }

    @Test
    fun nonZeroStatusFailsTheTask() {
        val source = TaskSource()
        // Status 7 must fail the task with a message that contains 7.
        RequestStatusCallback(0, source).transact(1, Parcel.obtain().apply { writeInt(7) }, null, 0)
        assertTrue(source.task.exception!!.message!!.contains("7"))
    }

    @Test
    fun completionCountsTheLatchDown() {
        val latch = CountDownLatch(1)
        // Completion must count the latch down from 1 to 0.
        DispatchHolder(0, latch).onComplete(TaskResult())
        assertEquals(0, latch.count)
    }

    @Test
    fun scanFailureResumesOrCancels() {
        var resumed: Result<Any?>? = null
        // Kind 4 resumes the continuation with a successful null.
        DispatchHolder(4, Continuation<Any?>(EmptyCoroutineContext) { resumed = it }).onScanFailed(Exception("scan"))
        assertEquals(Result.success(null), resumed)

        val activity = Robolectric.buildActivity(GmsDocumentScanningDelegateActivity::class.java).setup().get()
        // Kind 5 cancels: the result code is 0, CANCELLED is reported, and the activity is
        // finishing.
        DispatchHolder(5, activity).onScanFailed(Exception("scan"))
        assertEquals(0, shadowOf(activity).resultCode)
        assertEquals(ScanResultCode.CANCELLED, activity.reported)
        assertTrue(activity.isFinishing)
    }
}
