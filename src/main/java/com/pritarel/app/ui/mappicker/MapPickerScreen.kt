/*
 * Lets the user search places by keyword through AMap POI search and pick one. search() calls
 * searchPoi, whose callback replaces the results and a status message. Tapping a row sets chosen,
 * and the confirm button passes chosen to MapPickHub.submit and pops. chosen starts from the JSON
 * handed in, parsed once by parseInitial.
 */
package com.pritarel.app.ui.mappicker

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.ServiceSettings
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.Hairline
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import org.json.JSONObject

/**
 * 地图选点：高德 POI 搜索地点，选中后经 [MapPickHub] 交给请求方并返回。
 * initialJson（见 [MapPickHub.initialJson]）是初始选择。未选就离开时由 AppRoot 交付 null；系统返回在此处理。
 */
@Composable
fun MapPickerScreen(initialJson: String?) {
    val context = LocalContext.current
    val nav = ServiceLocator.navigator
    var keyword by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<LocationPick>()) }
    // Parsed only on first composition; malformed or incomplete JSON yields null, leaving nothing
    // selected and the confirm button disabled.
    var chosen by remember { mutableStateOf(parseInitial(initialJson)) }
    var message by remember { mutableStateOf("") }
    BackHandler { nav.pop() }

    fun search() {
        // A blank keyword only sets a prompt; earlier results stay on screen.
        if (keyword.isBlank()) { message = "请输入地点名称"; return }
        message = "搜索中..."
        searchPoi(context.applicationContext, keyword.trim()) { list, code ->
            results = list.orEmpty()
            message = when {
                list == null -> "搜索失败（$code），请检查网络后重试"
                list.isEmpty() -> "未找到相关地点"
                else -> ""
            }
        }
    }

    PageScaffold(title = "选择位置", scrollable = false) {
        CardBox(Modifier.padding(rpx(24))) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SimpleTextField(keyword, "搜索地点", { keyword = it }, modifier = Modifier.weight(1f))
                Text("搜索", color = Pal.ink, fontSize = rpxText(28), modifier = Modifier.clickable { search() }.padding(start = rpx(24)))
            }
        }
        if (message.isNotEmpty()) EmptyHint(message)
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // Rows have no key; highlighting compares each row with chosen by data-class equality
            // of all four fields, so a result equal to the initial pick shows as selected.
            items(results) { p ->
                Column(
                    Modifier.fillMaxWidth().background(if (p == chosen) Pal.ink06 else Pal.paper)
                        .clickable { chosen = p }.padding(horizontal = rpx(32), vertical = rpx(20)),
                ) {
                    Text(p.name, color = Pal.ink, fontSize = rpxText(28))
                    Text(p.address, color = Pal.ink45, fontSize = rpxText(24))
                }
                Hairline()
            }
        }
        chosen?.let { c ->
            CardBox(Modifier.padding(rpx(24))) {
                Text(c.name.ifBlank { "已选位置" }, color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
                Text(c.address.ifBlank { "${c.lat}, ${c.lng}" }, color = Pal.ink55, fontSize = rpxText(24))
            }
        }
        // Enabled only with a selection, so submit here receives a non-null pick; submit runs
        // before pop.
        PrimaryButton("确定", Modifier.padding(rpx(24)), enabled = chosen != null) {
            MapPickHub.submit(chosen)
            nav.pop()
        }
        Spacer(Modifier.height(rpx(24)))
    }
}

private fun parseInitial(json: String?): LocationPick? = json?.let {
    // optString returns an empty string for a missing name or address, while getDouble throws for
    // missing or non-numeric lat/lng, which runCatching turns into null.
    runCatching {
        val o = JSONObject(it)
        LocationPick(o.optString("name"), o.optString("address"), o.getDouble("lat"), o.getDouble("lng"))
    }.getOrNull()
}

/** 高德 POI 关键字搜索；失败（含无法连到高德服务）时 list 为 null，code 为高德错误码。 */
private fun searchPoi(context: Context, keyword: String, onResult: (list: List<LocationPick>?, code: Int) -> Unit) {
    try {
        // The AMap service SDK expects its privacy-show and privacy-agree flags to be set before a
        // service object is created, so these run before PoiSearch.
        ServiceSettings.updatePrivacyShow(context, true, true)
        ServiceSettings.updatePrivacyAgree(context, true)
        val search = PoiSearch(context, PoiSearch.Query(keyword, "", ""))
        search.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
            override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                // Only the success code yields a list; a successful but null result gives an empty
                // list, and POIs without coordinates are dropped by toPick.
                onResult(if (rCode == AMapException.CODE_AMAP_SUCCESS) result?.pois.orEmpty().mapNotNull(::toPick) else null, rCode)
            }

            override fun onPoiItemSearched(item: PoiItem?, rCode: Int) = Unit
        })
        search.searchPOIAsyn()
    } catch (_: Exception) {
        onResult(null, -1)
    }
}

private fun toPick(p: PoiItem): LocationPick? {
    // A POI without a coordinate point is skipped rather than defaulted to 0,0.
    val point = p.latLonPoint ?: return null
    // Null parts are dropped and exact repeats removed, then the parts are joined with no
    // separator; province P, city P, district D and snippet S give "PDS".
    val address = listOfNotNull(p.provinceName, p.cityName, p.adName, p.snippet).distinct().joinToString("")
    return LocationPick(p.title.orEmpty(), address, point.latitude, point.longitude)
}
