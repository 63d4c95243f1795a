/*
 * STAND-IN — AMap's place server, which this machine can't reach. Under this host the app's
 * GeocodeSearch and PoiSearch (Robolectric shadows, named in StartApp's @Config) answer from a
 * small place list, stubs/host/data/places.tsv (a dozen places in Hangzhou, Shanghai and Changsha,
 * the seed stores' areas among them), on the main thread as AMap's listeners are called:
 *   reverse geocoding answers the nearest place's province, city and address (rCode 1000);
 *   POI search answers the places whose name or address holds the keyword (rCode 1000), or none.
 */
package com.pritarel.stubs.host

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeAddress
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object PlaceServer {
    class Place(
        val name: String, val address: String, val province: String, val city: String,
        val district: String, val lat: Double, val lng: Double,
    ) {
        val fullAddress get() = listOf(province, city, district, address).distinct().joinToString("")
    }

    val places: List<Place> by lazy {
        val text = PlaceServer::class.java.getResourceAsStream("/places.tsv")!!.bufferedReader().readText()
        text.lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
            val f = line.split('\t')
            Place(f[0], f[1], f[2], f[3], f[4], f[5].toDouble(), f[6].toDouble())
        }
    }

    fun nearest(lat: Double, lng: Double): Place {
        val scale = Math.cos(Math.toRadians(lat))
        return places.minBy { (it.lat - lat) * (it.lat - lat) + (it.lng - lng) * scale * (it.lng - lng) * scale }
    }

    fun search(keyword: String) = places.filter { keyword in it.name || keyword in it.fullAddress }

    private fun answer(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    @Implements(GeocodeSearch::class)
    class Geocoding {
        private var listener: GeocodeSearch.OnGeocodeSearchListener? = null

        @Implementation
        fun __constructor__(context: Context) = Unit

        @Implementation
        fun setOnGeocodeSearchListener(listener: GeocodeSearch.OnGeocodeSearchListener?) {
            this.listener = listener
        }

        @Implementation
        fun getFromLocationAsyn(query: RegeocodeQuery) {
            val place = nearest(query.point.latitude, query.point.longitude)
            val address = RegeocodeAddress().apply {
                province = place.province
                city = place.city
                district = place.district
                formatAddress = place.fullAddress
            }
            answer { listener?.onRegeocodeSearched(RegeocodeResult(query, address), AMapException.CODE_AMAP_SUCCESS) }
        }
    }

    @Implements(PoiSearch::class)
    class PoiSearching {
        private lateinit var query: PoiSearch.Query
        private var listener: PoiSearch.OnPoiSearchListener? = null

        @Implementation
        fun __constructor__(context: Context, query: PoiSearch.Query) {
            this.query = query
        }

        @Implementation
        fun setOnPoiSearchListener(listener: PoiSearch.OnPoiSearchListener?) {
            this.listener = listener
        }

        @Implementation
        fun searchPOIAsyn() {
            val found = search(query.queryString).mapIndexed { i, p ->
                PoiItem("place-$i", LatLonPoint(p.lat, p.lng), p.name, p.address).apply {
                    provinceName = p.province
                    cityName = p.city
                    adName = p.district
                }
            }
            val result = PoiResult.createPagedResult(query, null, emptyList(), emptyList(), query.pageSize, found.size, ArrayList(found))
            answer { listener?.onPoiSearched(result, AMapException.CODE_AMAP_SUCCESS) }
        }
    }
}
