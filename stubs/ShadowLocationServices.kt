// Stand-in for Google Play services' fused location provider, which is the device's: a Robolectric
// shadow of LocationServices (registered in src/test/resources/robolectric.properties) whose client
// answers getLastLocation() with the LocationManager's last known GPS location, as a test sets it
// with ShadowLocationManager.simulateLocation, and refuses any other call.
package com.example.carlosproducts.stubs

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(activity: Activity) = client(activity)

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context) = client(context)

        private fun client(context: Context) = Proxy.newProxyInstance(
            FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java),
        ) { _, method, _ ->
            check(method.name == "getLastLocation") { "The location stand-in answers only getLastLocation, not ${method.name}" }
            Tasks.forResult(context.getSystemService(LocationManager::class.java)!!.getLastKnownLocation(LocationManager.GPS_PROVIDER))
        } as FusedLocationProviderClient
    }
}
