// Stand-in for React Native's ReactInstance: keeps its source URL and what it was asked to load; runs no JS.
package com.facebook.react.runtime

import android.content.res.AssetManager
import java.util.concurrent.atomic.AtomicReference

class ReactInstance {
    class RuntimeContext {
        @JvmField
        val b = AtomicReference<String>()
    }

    @JvmField
    val a = RuntimeContext()

    @JvmField
    val loaded = ArrayList<String>()

    companion object {
        @JvmStatic
        fun a(instance: ReactInstance, assetManager: AssetManager, assetURL: String) {
            instance.loaded.add("asset:$assetURL")
        }

        @JvmStatic
        fun b(instance: ReactInstance, fileName: String, sourceURL: String) {
            instance.loaded.add("file:$fileName")
        }
    }
}
