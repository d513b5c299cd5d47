/*
 * Runs MainActivity through Robolectric's full setup and checks that it ends on the platform
 * Material light theme without an action bar.
 */
package unnamed

import id.nexxia.absensi.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityMovesToTheApplicationTheme() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(android.R.style.Theme_Material_Light_NoActionBar, activity.themeResId)
    }
}
