// Stand-in for Google Play services' client base: holds the caller's context and the bound service.
package com.google.android.gms.common.internal

import android.content.Context

open class a(@JvmField val c: Context, private val service: Any) {
    fun q(): Any = service
}
