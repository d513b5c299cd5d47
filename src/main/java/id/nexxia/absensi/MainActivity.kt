/*
 * Activity whose onCreate constructs a DispatchHolder around itself, keeps no reference to it, and
 * then calls the superclass onCreate.
 */
package id.nexxia.absensi

import android.app.Activity
import android.os.Bundle
import unnamed.DispatchHolder

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        DispatchHolder(this)
        super.onCreate(savedInstanceState)
    }
}
