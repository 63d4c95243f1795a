/*
 * Sends the self-order form to the customer API. In "edit" mode it updates ticket editOrderId;
 * otherwise it creates a new ticket. It then clears submitting and reports the outcome by toast.
 * The order id is read from response.order.id, and onDone runs only with a positive id. Any
 * failure other than cancellation clears submitting and toasts the error.
 */
package com.pritarel.app.ui.customer

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 提交：新建 createSelfTicket / 编辑 updateSelfTicket。 */
internal suspend fun DSelfOrderViewModel.submit(
    snapshot: DSelfOrderViewModel.UiState,
    name: String,
    backup: String,
    wechat: String,
    makeupTime: String,
    locations: JsonArray,
    evidence: JsonArray,
    onDone: (Long) -> Unit
) {
    try {
        // The edit payload carries only contact details, makeup time, locations and evidence;
        // store, package, account and AI flags are not resent.
        val response = if (snapshot.mode == "edit") {
            ServiceLocator.customerApi.updateSelfTicket(
                editOrderId,
                buildJsonObject {
                    put("customerName", name)
                    put("customerBackupPhone", backup)
                    put("customerWechat", wechat)
                    put("makeupTime", makeupTime)
                    put("shootLocations", locations)
                    put("evidence", evidence)
                }
            )
        } else {
            ServiceLocator.customerApi.createSelfTicket(
                buildJsonObject {
                    // Falls back to storeAId when the snapshot has no store.
                    put("storeAId", snapshot.store?.id ?: storeAId)
                    // A positive submitPackageId wins, since it may hold matchedBindingId from
                    // recognition; for example, submitPackageId 0 and selectedId 12 sends 12.
                    put("onlinePackageId", snapshot.submitPackageId.takeIf { it > 0 } ?: snapshot.selectedId)
                    put("customerName", name)
                    put("customerBackupPhone", backup)
                    put("customerWechat", wechat)
                    put("customerAccount", snapshot.customerAccount)
                    put("makeupTime", makeupTime)
                    // Marks the ticket for checking when the user chose manually or recognition
                    // failed.
                    put("aiMismatch", manualSelection || snapshot.aiFailed)
                    put("shootLocations", locations)
                    put("evidence", evidence)
                }
            )
        }
        val order = (response as? JsonObject)?.get("order") as? JsonObject
        // A numeric id's toString is its digits, so it parses; when nothing parses, edit mode
        // keeps editOrderId and create mode gets 0.
        val id = order?.get("id")?.toString()?.toLongOrNull()
            ?: if (snapshot.mode == "edit") editOrderId else 0L
        _state.update { it.copy(submitting = false) }
        AppEvents.toast("已提交，等待门店核验")
        // A create with no parsable id still shows the success toast but skips onDone.
        if (id > 0) onDone(id)
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        _state.update { it.copy(submitting = false) }
        // Uses the exception's message, or a generic retry hint when it has none.
        AppEvents.toast(e.message ?: "提交失败，请重试")
    }
}
