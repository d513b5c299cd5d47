/*
 * Applies the app's theme to an activity. The API 31 variant also removes the splash screen as
 * soon as its exit animation starts.
 */
package unnamed

import android.app.Activity

open class ActivityHelper(@JvmField val activity: Activity) {
    open fun setup() {
        activity.setTheme(activity.applicationInfo.theme)
    }
}

class ActivityHelperApi31(activity: Activity) : ActivityHelper(activity) {
    override fun setup() {
        super.setup()
        // Activity.getSplashScreen exists only from API 31, so this subclass is only usable on
        // those versions.
        activity.splashScreen.setOnExitAnimationListener { it.remove() }
    }
}
