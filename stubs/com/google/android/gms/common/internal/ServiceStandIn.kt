// Stand-in for the Google Play services process: keeps what the last call carried and answers its callback with status 0.
package com.google.android.gms.common.internal

import android.app.PendingIntent
import android.os.Binder
import android.os.Parcel

/**
 * Code 1 reads callback then Bundle; other codes read PendingIntent then callback, code 2 adding a
 * string.
 */
class ServiceStandIn(private val descriptor: String) : Binder() {
    @JvmField
    var received: List<Any?> = emptyList()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface(descriptor)
        val first = if (code == 1) data.readStrongBinder() else null
        val value = if (data.readInt() == 0) null else if (code == 1) data.readBundle() else PendingIntent.CREATOR.createFromParcel(data)
        val callback = first ?: data.readStrongBinder()
        received = listOf(callback, value, if (code == 2) data.readString() else null)
        val answer = Parcel.obtain()
        answer.writeInt(0)
        callback.transact(1, answer, null, 0)
        answer.recycle()
        reply?.writeNoException()
        return true
    }
}
