/*
 * Fetches the signed-in user's orders newest first, keeps those with album content, and publishes
 * them as display rows through a StateFlow. load() first sets the loading and refreshing flags. It
 * then runs the request in viewModelScope, replaces the album list on success or stores an error
 * message on failure, and clears both flags at the end. The top-level albumCountText builds each
 * row's count label.
 */
package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.util.Format
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 「我的」相册 tab：只读相册列表。
 * 拉取订单列表后，客户端筛出"有相册或已完成"的订单。
 */
class DAlbumsViewModel : ViewModel() {

    private val ordersApi = ServiceLocator.ordersApi

    data class AlbumRow(
        val id: Long,
        val orderNo: String,
        /** 标题取门店名（B 店没有就用 A 店，再没有就用"摄影约拍"兜底）。 */
        val storeName: String,
        val packageName: String,
        val shootTimeText: String,
        /** 订单封面。 */
        val cover: String,
        /** "底片 36 · 精修 12" 或 "待交付" 或 "网盘链接"。 */
        val countText: String,
        val hasCloud: Boolean,
    )

    data class UiState(
        val albums: List<AlbumRow> = emptyList(),
        val loading: Boolean = true,
        val refreshing: Boolean = false,
        val loadError: String = "",
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun load() {
        /**
         * A call made while a request is in flight returns at once, so two loads cannot race to
         * overwrite the list.
         */
        if (_state.value.refreshing) return
        /**
         * loading is true only when no albums are shown yet, so a refresh keeps the current list
         * visible; the old error is cleared before retrying.
         */
        _state.update { it.copy(loading = it.albums.isEmpty(), refreshing = true, loadError = "") }
        viewModelScope.launch {
            try {
                val res = ordersApi.list(sort = "desc", my = true)
                _state.update {
                    it.copy(albums = res.list
                        .filter { o -> keepAlbum(o) }
                        .map { o -> o.toRow() })
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of showing an
                // error; the finally block still runs.
                throw e
            } catch (e: Exception) {
                // On failure the previous albums stay in place; a generic text is used when the
                // exception has no message.
                _state.update { it.copy(loadError = e.message ?: "网络不可用，请重试") }
            } finally {
                // Runs on success, failure and cancellation alike, so refreshing is always reset
                // and load() can run again.
                _state.update { it.copy(loading = false, refreshing = false) }
            }
        }
    }

    /** 只读相册的内容门槛：订单已完成 / 已登记底片或精修张数 / 已挂网盘。 */
    private fun keepAlbum(o: OrderItem): Boolean =
        o.status == "completed" ||
            o.albumNegative + o.albumRetouched > 0 ||
            o.selectCloudUrl.isNotBlank() ||
            o.retouchCloudUrl.isNotBlank()

    /**
     * Store fallback example: B blank and A set gives A's name; both blank gives "摄影约拍".
     */
    private fun OrderItem.toRow() = AlbumRow(
        id = id,
        orderNo = orderNo,
        storeName = storeBName.ifBlank { storeAName.ifBlank { "摄影约拍" } },
        packageName = packageName,
        shootTimeText = Format.shootTimeText(shootTime),
        cover = albumCover,
        countText = albumCountText(albumNegative, albumRetouched, selectCloudUrl, retouchCloudUrl),
        hasCloud = selectCloudUrl.isNotBlank() || retouchCloudUrl.isNotBlank(),
    )
}

/** 底片/精修张数拼一行。 */
fun albumCountText(negative: Int, retouched: Int, selectCloudUrl: String, retouchCloudUrl: String): String {
    val parts = buildList {
        if (negative > 0) add("底片 $negative")
        if (retouched > 0) add("精修 $retouched")
    }
    // Only positive counts appear: 36 and 0 give "底片 36"; 36 and 12 give "底片 36 · 精修 12".
    if (parts.isNotEmpty()) return parts.joinToString(" · ")
    // 张数没登记：有网盘链接就说"网盘链接"，都没有就是"待交付"。
    return if (selectCloudUrl.isNotBlank() || retouchCloudUrl.isNotBlank()) "网盘链接" else "待交付"
}
