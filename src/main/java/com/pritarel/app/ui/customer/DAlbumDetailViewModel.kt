/*
 * Backs an album screen for one order. load fetches the order and its negative and retouched
 * delivery photos into a single UiState flow, setTab switches which list and cloud link are shown,
 * and saveAll and saveOne pass photo URLs to a DeliverySaver that reports progress back into the
 * same state. The first successful fetch picks the starting tab, and later loads keep the current
 * one. A save is ignored while the saver is already saving.
 */
package com.pritarel.app.ui.customer

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.DeliveryPhoto
import com.pritarel.app.data.model.OrderDeliveries
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.remote.OrdersApi

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DAlbumDetailViewModel(
    private val orderId: Long
) : ViewModel() {
    data class UiState(
        val loading: Boolean = true,
        val refreshing: Boolean = false,
        val loadError: String = "",
        val order: OrderItem? = null,
        val negative: List<DeliveryPhoto> = emptyList(),
        val retouched: List<DeliveryPhoto> = emptyList(),
        val activeTab: String = "negative",
        val cloudUrl: String = "",
        val savingDelivery: Boolean = false,
        val savingText: String = ""
    ) {
        /**
         * Follows activeTab, so any tab value other than "negative" shows the retouched list.
         */
        val photos: List<DeliveryPhoto>
            get() = if (activeTab == "negative") negative else retouched
    }

    private val ordersApi: OrdersApi = ServiceLocator.ordersApi
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Set only once a fetch returns, so a load that fails before then lets the next load choose
     * the default tab again.
     */
    private var initialized = false
    private val deliverySaver = DeliverySaver(viewModelScope)

    fun load(silent: Boolean = false) {
        if (orderId <= 0L) return
        // Only a non-silent load sets refreshing, so this skips calls while such a load runs;
        // silent loads never block each other.
        if (_state.value.refreshing) return
        _state.update {
            it.copy(
                loading = it.order == null,
                refreshing = if (silent) it.refreshing else true,
                loadError = ""
            )
        }
        viewModelScope.launch {
            try {
                val response = ordersApi.detail(orderId)
                val order = response.order
                // A response without deliveries gives two empty lists rather than a null.
                val deliveries = response.deliveries ?: OrderDeliveries()
                val negative = deliveries.negative
                val retouched = deliveries.retouched
                val cloudUrls = mapOf(
                    "negative" to order.selectCloudUrl,
                    "retouched" to order.retouchCloudUrl
                )
                // For example, after the user has picked "retouched", a later refresh keeps
                // "retouched" and loads its cloud URL.
                val nextTab = if (initialized) _state.value.activeTab else defaultTab(negative, retouched, cloudUrls)
                initialized = true
                _state.update {
                    it.copy(
                        loading = false,
                        order = order,
                        negative = negative,
                        retouched = retouched,
                        activeTab = nextTab,
                        cloudUrl = cloudUrls[nextTab].orEmpty()
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation, such as when viewModelScope is cleared, is not
                // shown as a load error.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loadError = e.message ?: "相册加载失败，请重试") }
            } finally {
                // Runs on success, failure and cancellation alike, so the refreshing guard in load
                // cannot stay stuck.
                _state.update { it.copy(loading = false, refreshing = false) }
            }
        }
    }

    private fun defaultTab(
        negative: List<DeliveryPhoto>,
        retouched: List<DeliveryPhoto>,
        cloudUrls: Map<String, String?>
    ): String {
        return when {
            // For example, if there are no negatives and a blank select URL but three retouched
            // photos, this picks "retouched"; if both tabs are empty it falls back to "negative".
            negative.isNotEmpty() || !cloudUrls["negative"].isNullOrBlank() -> "negative"
            retouched.isNotEmpty() || !cloudUrls["retouched"].isNullOrBlank() -> "retouched"
            else -> "negative"
        }
    }

    fun setTab(key: String) {
        // Repeat or unknown keys are ignored, so the state is not updated needlessly.
        if (key == _state.value.activeTab || key !in listOf("negative", "retouched")) return
        _state.update {
            it.copy(
                activeTab = key,
                cloudUrl = if (key == "negative") {
                    it.order?.selectCloudUrl.orEmpty()
                } else {
                    it.order?.retouchCloudUrl.orEmpty()
                }
            )
        }
    }

    fun saveAll(context: Context) {
        val value = _state.value
        // Saves only the tab now shown, and drops blank URLs.
        val urls = value.photos.map { it.url }.filter { it.isNotBlank() }
        if (urls.isEmpty() || deliverySaver.saving) return
        // The callback copies the saver's progress flag and text into the state so the screen can
        // show them.
        deliverySaver.save(context, value.order?.orderNo.orEmpty(), urls) { saving, text ->
            _state.update { it.copy(savingDelivery = saving, savingText = text) }
        }
    }

    fun saveOne(context: Context, photo: DeliveryPhoto) {
        if (photo.url.isBlank() || deliverySaver.saving) return
        deliverySaver.save(context, _state.value.order?.orderNo.orEmpty(), listOf(photo.url)) { saving, text ->
            _state.update { it.copy(savingDelivery = saving, savingText = text) }
        }
    }
}
