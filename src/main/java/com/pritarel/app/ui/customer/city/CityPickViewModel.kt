/*
 * Backs a city-picker screen with a single UiState flow that the screen reads and that each user
 * action updates. The chosen city is read from and written to shared preferences under one key,
 * and city text from any source is passed through CityData.cityFromText before it is shown as a
 * located or map-proposed city or saved. Saved addresses, a one-shot device location with reverse
 * geocoding, and a map picker are optional ways to propose a city. The first two run as jobs and
 * the third as a callback, and all three write into the same state. onPageHidden cancels both
 * jobs, and the map callback checks the navigation stack before it writes.
 */
package com.pritarel.app.ui.customer.city

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.ServiceSettings
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.DAddress
import com.pritarel.app.ui.mappicker.MapPickHub
import com.pritarel.app.ui.nav.Route
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CityPickViewModel : ViewModel() {
    /**
     * checkNotNull throws IllegalStateException during construction if the app context has not
     * been set yet.
     */
    private val context = checkNotNull(ServiceLocator.appContext)
    private val prefs = context.getSharedPreferences("pritarel_d_store", Context.MODE_PRIVATE)
    /**
     * Records the navigation entry that is current at construction time, which openMap later uses
     * to tell whether this screen is still on the stack.
     */
    private val entryUid = ServiceLocator.navigator.currentEntry.uid
    private var locationJob: Job? = null
    private var addressJob: Job? = null
    /**
     * Latitude and longitude from the last successful fix, used to center the map picker; null
     * until locate succeeds.
     */
    private var lastCoordinates: Pair<Double, Double>? = null

    private val savedCity = prefs.getString("dCityFilter", "").orEmpty()
    /**
     * The stored value is normalized again on load, and if it is no longer recognized the raw
     * string is kept as the selection instead of being dropped.
     */
    private val _state = MutableStateFlow(UiState(selected = CityData.cityFromText(savedCity) ?: savedCity))
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun onTab(tab: CityTab) {
        _state.update { it.copy(tab = tab, message = "") }
        // Addresses load lazily the first time the address tab opens; once addressesLoaded is
        // true, switching back does not fetch again.
        if (tab == CityTab.ADDRESS && !_state.value.addressesLoaded) loadAddresses()
    }

    fun onSearch(keyword: String) {
        // Caps the keyword at 80 characters before it reaches both the search and the state.
        val safe = keyword.take(80)
        _state.update { it.copy(keyword = safe, results = CityData.search(safe)) }
    }

    fun chooseCity(city: String): Boolean {
        // Blank input clears the filter to an empty string, while non-blank text that cityFromText
        // cannot recognize returns false without touching preferences or state.
        val normalized = if (city.isBlank()) "" else CityData.cityFromText(city) ?: return false
        prefs.edit().putString("dCityFilter", normalized).apply()
        // Clearing pendingMapCity drops any city proposed by the map picker once a city is chosen.
        _state.update { it.copy(selected = normalized, pendingMapCity = null) }
        return true
    }

    fun addressCity(address: DAddress): String? =
        CityData.cityFromText("${address.region} ${address.detail}")

    fun loadAddresses() {
        // Ignores repeat calls while a load is still in flight.
        if (addressJob?.isActive == true) return
        if (!ServiceLocator.session.state.value.isLoggedIn) {
            _state.update { it.copy(addressError = "登录后可选择已保存的地址；也可直接手选城市") }
            return
        }
        addressJob = viewModelScope.launch {
            _state.update { it.copy(addressesLoading = true, addressError = "") }
            try {
                val profile = ServiceLocator.customerApi.dProfile(true)
                _state.update { it.copy(addresses = profile.addresses, addressesLoaded = true) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _state.update { it.copy(addressError = "地址加载失败，请重试；手动选城仍可使用") }
            } finally {
                // Clears the loading flag on success, failure and cancellation alike.
                _state.update { it.copy(addressesLoading = false) }
            }
        }
    }

    fun permissionDenied() {
        _state.update {
            it.copy(
                locating = false,
                permissionDenied = true,
                locationHint = "未获得位置权限，可重试或在系统设置开启；仍可手动选择城市",
            )
        }
    }

    fun locate() {
        // Only one location attempt runs at a time.
        if (locationJob?.isActive == true) return
        locationJob = viewModelScope.launch {
            _state.update {
                // Clears the previous city and the permission flag so a stale result is not shown
                // during a new attempt.
                it.copy(
                    locating = true,
                    permissionDenied = false,
                    currentCity = "",
                    locationHint = "正在定位…",
                )
            }
            var client: AMapLocationClient? = null
            var geocode: GeocodeSearch? = null
            try {
                // 显式声明隐私授权（高德 SDK 隐私合规接口）。
                AMapLocationClient.updatePrivacyShow(context, true, true)
                AMapLocationClient.updatePrivacyAgree(context, true)
                ServiceSettings.updatePrivacyShow(context, true, true)
                ServiceSettings.updatePrivacyAgree(context, true)
                client = AMapLocationClient(context)
                // The 20-second limit covers both the fix and any reverse geocode; running past it
                // lands in the TimeoutCancellationException branch.
                val resolved = withTimeout(20_000) {
                    val location = locateOnce(client)
                    lastCoordinates = location.latitude to location.longitude
                    // When the fix's own city is recognized, geocoding is skipped; otherwise a
                    // GeocodeSearch is created and kept in geocode so the finally block can detach
                    // its listener.
                    CityData.cityFromText(location.city.orEmpty())
                        ?: reverseCity(
                            GeocodeSearch(context).also { geocode = it },
                            location.latitude,
                            location.longitude,
                        )
                }
                _state.update { it.copy(currentCity = resolved, locationHint = "定位成功，点击城市使用") }
            } catch (_: TimeoutCancellationException) {
                _state.update { it.copy(locationHint = "定位超时，请检查网络或位置服务后重试") }
            } catch (e: CancellationException) {
                throw e
            } catch (_: SecurityException) {
                // A SecurityException is treated as a missing location permission.
                permissionDenied()
            } catch (_: Exception) {
                _state.update { it.copy(locationHint = "定位或城市解析失败，请重试，也可手选城市或地图选点") }
            } finally {
                // Each cleanup call is wrapped on its own so that one failing still lets the
                // others and the locating reset run.
                runCatching { client?.stopLocation() }
                runCatching { client?.onDestroy() }
                runCatching { geocode?.setOnGeocodeSearchListener(null) }
                _state.update { it.copy(locating = false) }
            }
        }
    }

    /**
     * Sets up a single high-accuracy fix with address lookup, no cache and a 12-second HTTP
     * timeout, then suspends until the listener fires.
     */
    private suspend fun locateOnce(client: AMapLocationClient): AMapLocation =
        suspendCancellableCoroutine { continuation ->
            val option = AMapLocationClientOption().apply {
                setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
                setOnceLocation(true)
                setOnceLocationLatest(true)
                setNeedAddress(true)
                setLocationCacheEnable(false)
                setHttpTimeOut(12_000L)
            }
            client.setLocationOption(option)
            client.setLocationListener(AMapLocationListener { location ->
                if (!continuation.isActive) return@AMapLocationListener
                if (location != null && location.errorCode == AMapLocation.LOCATION_SUCCESS) {
                    continuation.resume(location)
                } else {
                    // A null location or any non-success error code fails the wait, and locate
                    // then shows its generic failure hint.
                    continuation.resumeWithException(IllegalStateException("定位失败"))
                }
            })
            client.startLocation()
        }

    private suspend fun reverseCity(geocode: GeocodeSearch, lat: Double, lng: Double): String =
        suspendCancellableCoroutine { continuation ->
            geocode.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
                override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
                    if (!continuation.isActive) return
                    val address = result?.regeocodeAddress
                    // Tries the city field, then the formatted address, then the province, and
                    // takes the first one cityFromText recognizes; a non-success code or a missing
                    // address skips all three.
                    val city = if (rCode == AMapException.CODE_AMAP_SUCCESS && address != null) {
                        CityData.cityFromText(address.city.orEmpty())
                            ?: CityData.cityFromText(address.formatAddress.orEmpty())
                            ?: CityData.cityFromText(address.province.orEmpty())
                    } else null
                    if (city != null) continuation.resume(city)
                    else continuation.resumeWithException(IllegalStateException("无法识别城市"))
                }

                // Forward geocoding is not used here, so this callback does nothing.
                override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) = Unit
            })
            // 第三个参数为坐标系类型。
            geocode.getFromLocationAsyn(RegeocodeQuery(LatLonPoint(lat, lng), 200f, "autonavi"))
        }

    fun openMap() {
        _state.update { it.copy(message = "", pendingMapCity = null) }
        // Registers the result callback before pushing the picker route, so the pick has a
        // receiver.
        MapPickHub.setOnResult { pick ->
            if (pick == null || ServiceLocator.navigator.stack.value.none { it.uid == entryUid }) return@setOnResult
            // The address is checked first and the place name only as a fallback; an unrecognized
            // pick leaves pendingMapCity null and sets a message.
            val city = CityData.cityFromText(pick.address) ?: CityData.cityFromText(pick.name)
            _state.update {
                it.copy(
                    pendingMapCity = city,
                    message = if (city == null) "该地点未识别到支持的城市，请重新选点或手动选择" else "",
                )
            }
        }
        ServiceLocator.navigator.push(
            Route.LocationPicker(
                MapPickHub.initialJson(lastCoordinates?.first, lastCoordinates?.second, null, null),
            ),
        )
    }

    fun stopLocation() {
        locationJob?.cancel()
        // Changes the hint only when an attempt was marked as in progress.
        if (_state.value.locating) _state.update { it.copy(locating = false, locationHint = "定位已暂停，点击重新定位") }
    }

    fun onPageHidden() {
        stopLocation()
        // If the load had not finished, addressesLoaded stays false, so the next visit to the
        // address tab fetches again.
        addressJob?.cancel()
    }

    /**
     * selected holds the stored filter, currentCity holds the located city until the user picks
     * it, and pendingMapCity holds a city proposed from the map.
     */
    data class UiState(
        val tab: CityTab = CityTab.DOMESTIC,
        val keyword: String = "",
        val results: List<City> = emptyList(),
        val selected: String = "",
        val currentCity: String = "",
        val locating: Boolean = false,
        val locationHint: String = "仅在点击后获取位置，不影响手动选择城市",
        val permissionDenied: Boolean = false,
        val addresses: List<DAddress> = emptyList(),
        val addressesLoading: Boolean = false,
        val addressesLoaded: Boolean = false,
        val addressError: String = "",
        val message: String = "",
        val pendingMapCity: String? = null,
    )
}
