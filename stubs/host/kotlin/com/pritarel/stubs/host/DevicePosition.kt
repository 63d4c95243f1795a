/*
 * STAND-IN — the device's position. AMap's location client needs a device's GPS and network; under
 * this host AMapLocationClient (a Robolectric shadow, named in StartApp's @Config) reports one fix
 * through the listener the app sets, on the main thread: success, at the position that the system
 * property `host.position` gives as "latitude,longitude" (the start's HOST_POSITION), else a point
 * in Hangzhou by West Lake, and with no city text, so the app finds the city by reverse geocoding
 * (PlaceServer).
 */
package com.pritarel.stubs.host

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AMapLocationClient::class)
class DevicePosition {
    private var listener: AMapLocationListener? = null

    @Implementation
    fun __constructor__(context: Context) = Unit

    @Implementation
    fun setLocationOption(option: AMapLocationClientOption?) = Unit

    @Implementation
    fun setLocationListener(listener: AMapLocationListener?) {
        this.listener = listener
    }

    @Implementation
    fun startLocation() {
        val (lat, lng) = System.getProperty("host.position", "30.2570,120.1550").split(',').map { it.trim().toDouble() }
        val fix = AMapLocation("gps").apply {
            latitude = lat
            longitude = lng
            errorCode = AMapLocation.LOCATION_SUCCESS
        }
        Handler(Looper.getMainLooper()).post { listener?.onLocationChanged(fix) }
    }

    @Implementation
    fun stopLocation() = Unit

    @Implementation
    fun onDestroy() {
        listener = null
    }
}
