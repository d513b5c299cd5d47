/*
 * Robolectric tests of the hosted adapters reached through DispatchHolder: a resource-id loader, a
 * location listener notifier, and script loading on a ReactInstance.
 */
package unnamed

import android.location.Location
import android.net.Uri
import com.facebook.react.runtime.ReactInstance
import com.google.android.gms.location.LocationResult
import java.io.InputStream
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HostedTest {
    @Test
    fun loaderTurnsResourceIdsIntoUris() {
        val asked = ArrayList<Class<*>>()
        // Records the classes asked for and returns an identity loader, so the outer loader
        // returns the Uri itself.
        val factory = object : MultiLoaderFactory {
            override fun build(modelClass: Class<*>, dataClass: Class<*>): DataLoader {
                asked += listOf(modelClass, dataClass)
                return DataLoader { it }
            }
        }
        val loader = DispatchHolder(0, RuntimeEnvironment.getApplication().resources).buildLoader(factory)
        // Exactly one loader is requested, for Uri to InputStream.
        assertEquals(listOf(Uri::class.java, InputStream::class.java), asked)
        assertEquals(Uri.parse("android.resource://android/drawable/btn_default"), loader.load(android.R.drawable.btn_default))
    }

    @Test
    fun listenerGetsTheLocations() {
        val result = LocationResult(listOf(Location("gps")))
        var got: LocationResult? = null
        // The notifier must pass on the LocationResult it was built with.
        DispatchHolder(0, result).notifyListener(object : LocationListenerTarget {
            override fun onLocationResult(result: LocationResult) {
                got = result
            }
        })
        assertEquals("gps", got!!.locations.single().provider)
    }

    @Test
    fun bundlesLoadThroughTheInstance() {
        val instance = ReactInstance()
        val holder = DispatchHolder(0, instance)
        // The URL read back from the instance follows the latest load. It is the assets URL first,
        // then the main file's URL, since the split bundle does not change it, and finally the
        // first argument of setSourceURLs.
        holder.loadScriptFromAssets(RuntimeEnvironment.getApplication().assets, "assets://index.bundle", false)
        assertEquals("assets://index.bundle", instance.a.b.get())
        holder.loadScriptFromFile("/main.js", "file:///main.js", true)
        holder.loadSplitBundleFromFile("/split.js", "file:///split.js")
        assertEquals("file:///main.js", instance.a.b.get())
        holder.setSourceURLs("http://localhost:8081/", "remote")
        assertEquals("http://localhost:8081/", instance.a.b.get())
        // loaded records each script load in order, with an asset: or file: prefix, and
        // setSourceURLs adds no entry.
        assertEquals(listOf("asset:assets://index.bundle", "file:/main.js", "file:/split.js"), instance.loaded)
    }
}
