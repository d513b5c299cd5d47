/*
 * Interfaces for building data loaders and for delivering location results, plus
 * ResourceUriLoader. ResourceUriLoader turns an integer resource id into an android.resource URI
 * and hands that URI to another loader, which a MultiLoaderFactory supplies for a model class and
 * data class.
 */
package unnamed

import android.content.res.Resources
import android.net.Uri
import com.google.android.gms.location.LocationResult

interface LoaderFactory {
    fun buildLoader(factory: MultiLoaderFactory): DataLoader
}

interface MultiLoaderFactory {
    fun build(modelClass: Class<*>, dataClass: Class<*>): DataLoader
}

fun interface DataLoader {
    fun load(model: Any): Any?
}

class ResourceUriLoader(private val resources: Resources, private val uriLoader: DataLoader) : DataLoader {
    override fun load(model: Any): Any? {
        val id = model as Int
        return uriLoader.load(
            Uri.parse(
                "android.resource://" + resources.getResourcePackageName(id) + '/' +
                    resources.getResourceTypeName(id) + '/' + resources.getResourceEntryName(id)
            )
        )
    }
}

interface ListenerNotifier {
    fun notifyListener(listener: LocationListenerTarget)
}

interface LocationListenerTarget {
    fun onLocationResult(result: LocationResult)
}
