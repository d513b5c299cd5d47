// Stand-in for Google Play services' LocationResult: the locations handed to a location listener.
package com.google.android.gms.location

import android.location.Location

class LocationResult(@JvmField val locations: List<Location>)
