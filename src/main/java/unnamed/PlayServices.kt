/*
 * Pieces for sending requests to a remote service over Binder and reporting the outcome as a task.
 * RequestService writes a parcel that begins with the interface token, transacts it, and rethrows
 * any exception carried in the reply. RequestStatusCallback is a Binder that the remote side calls
 * with an integer status, which it turns into a result or an exception on a TaskSource.
 * ParcelHelper writes nullable Parcelables behind a presence flag. TaskSource and TaskResult hold
 * the final value or error, and the listener interfaces receive completions and scan failures.
 */
package unnamed

import android.content.Context
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.internal.a
import kotlin.coroutines.Continuation

interface RemoteCallTarget {
    fun accept(client: Any?, taskSource: Any?)
}

interface CompletionListener {
    fun onComplete(task: TaskResult)
}

interface FailureListener {
    fun onScanFailed(exception: Exception)
}

class RequestClient(context: Context, service: Any) : a(context, service)

typealias PendingIntentClient = RequestClient

interface RequestOrigin

/**
 * Its parcel form consists only of the extras bundle.
 */
class ServiceRequest(@JvmField val extras: Bundle) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeBundle(extras)
}

class RequestService(private val remote: IBinder, @JvmField val descriptor: String) {
    /**
     * Recycles both the reply and the passed data parcel, so the caller must not use data
     * afterwards. readException throws if the remote side wrote an exception, and the finally
     * block still recycles both parcels.
     */
    fun transact(data: Parcel, code: Int) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    /**
     * The interface token goes first because the receiving Binder checks it before reading any
     * argument. Callers append their arguments after it.
     */
    fun obtainParcel(): Parcel = Parcel.obtain().also { it.writeInterfaceToken(descriptor) }

    fun dispatch(data: Parcel, code: Int) = transact(data, code)
}

typealias PendingIntentService = RequestService

/**
 * Every transaction code is handled the same way: the first int in data is the status. Status 0
 * completes the task with 0, and any other status fails it; for example, 7 gives "Request failed
 * with status 7".
 */
class RequestStatusCallback(kind: Int, private val source: TaskSource) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        val status = data.readInt()
        if (status == 0) source.setResult(status) else source.setException(IllegalStateException("Request failed with status $status"))
        return true
    }
}

typealias PendingIntentResultCallback = RequestStatusCallback

object ParcelHelper {
    /**
     * A 0 marks null and a 1 precedes the value's own fields, so a reader must read the flag
     * before reading the value.
     */
    fun writeParcelable(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }

    fun writeBinder(parcel: Parcel, binder: IBinder?) = parcel.writeStrongBinder(binder)
}

typealias ParcelCodec = ParcelHelper

object Checks {
    fun <T> checkNotNull(value: T?, message: Any): T = value ?: throw NullPointerException(message.toString())
}

class TaskResult {
    @JvmField
    var isComplete = false

    @JvmField
    var result: Any? = null

    @JvmField
    var exception: Exception? = null
}

/**
 * setResult and setException each mark the task complete, and neither clears the field the other
 * one sets.
 */
class TaskSource {
    @JvmField
    val task = TaskResult()

    fun setResult(value: Any?) {
        task.result = value
        task.isComplete = true
    }

    fun setException(e: Exception) {
        task.exception = e
        task.isComplete = true
    }
}

typealias PendingContinuation<T> = Continuation<T>

enum class ScanResultCode { CANCELLED }
