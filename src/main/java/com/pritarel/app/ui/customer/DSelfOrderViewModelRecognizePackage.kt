/*
 * Runs one AI recognition of the purchased package from a screenshot and merges the answer into
 * the view model's state. It sends the store id, the image and the URL of the first filled
 * "account" shot. The answer is dropped if the evidence or store version is no longer current, or
 * if a submit is in progress. Once the answer is accepted, the recognized account is always
 * written back. The package choice is skipped when the user has chosen manually or choiceRevision
 * has moved past choiceVersion. Each handled outcome that touches the selection ends with
 * syncLocations, given the chosen package or null.
 */
package com.pritarel.app.ui.customer

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.DStoreInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/** AI 识别套餐。版本令牌：入参失效后到位的 AI 结果一律丢弃；手动选择后只回填账号，不改动所选套餐——手动选择永远优先。 */
internal suspend fun DSelfOrderViewModel.recognizePackage(
    store: DStoreInfo,
    image: String,
    snapshot: DSelfOrderViewModel.UiState,
    choiceVersion: Long,
    evidenceVersion: Long,
    storeVersion: Long
) {
    try {
        // Only a filled "account" shot is sent; with none, an empty URL goes to the API.
        val shot = snapshot.shots.firstOrNull { it.kind == "account" && it.filled }
        val result = ServiceLocator.customerApi.recognizeOrder(
            store.id,
            image,
            shot?.url.orEmpty()
        )
        // Checked after the suspending call because the form may change while it runs; a stale or
        // mid-submit answer changes nothing, and recognizing is left as it is.
        if (!recognizePackageIsCurrent(evidenceVersion, storeVersion) || _state.value.submitting) return
        _state.update { it.copy(customerAccount = result.customerAccount, recognizing = false) }
        // A changed choiceRevision means the user picked while the request was in flight, so only
        // the account is kept.
        if (manualSelection || choiceVersion != choiceRevision) return // 手动选择优先：识别结果只读
        // A package id that is not in the current list counts as no match.
        val aiPackage = _state.value.packages.find { it.id == result.onlinePackageId }
        if (result.matched && aiPackage != null) {
            // A name match is treated as unsure: the selection is cleared, manualSelection is set
            // so later AI answers cannot override it, and the user is asked to pick. Otherwise the
            // package is selected and submitPackageId prefers matchedBindingId.
            val nameMatched = result.matchedBy == "name"
            if (nameMatched) manualSelection = true
            _state.update {
                it.copy(
                    selectedId = if (nameMatched) 0L else aiPackage.id,
                    submitPackageId = if (nameMatched) 0L else (result.matchedBindingId ?: aiPackage.id),
                    aiMatched = !nameMatched,
                    aiHint = if (nameMatched) "AI 按套餐名匹配到：${aiPackage.name}，结果可能不准确，请在下方选择您购买的一项" else "AI 已识别套餐：${aiPackage.name}，提交后由门店核验",
                    aiFailed = nameMatched
                )
            }
            syncLocations(if (nameMatched) null else aiPackage)
        } else {
            _state.update {
                it.copy(
                    selectedId = 0L,
                    submitPackageId = 0L,
                    aiMatched = false,
                    aiFailed = true,
                    aiHint = "未能从截图识别出您购买的套餐，请在下方选择您购买的一项"
                )
            }
            syncLocations(null)
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing a failure hint.
        throw error
    } catch (_: Exception) {
        if (!recognizePackageIsCurrent(evidenceVersion, storeVersion)) return
        // Same precedence as the success path: a manual or newer choice survives the failure;
        // otherwise the selection is reset.
        val keepManualSelection = manualSelection || choiceVersion != choiceRevision
        _state.update {
            it.copy(
                recognizing = false,
                selectedId = if (keepManualSelection) it.selectedId else 0L,
                submitPackageId = if (keepManualSelection) it.submitPackageId else 0L,
                aiFailed = true,
                aiHint = if (keepManualSelection) {
                    "识别暂不可用，已保留您的选择，提交后由门店重点核对"
                } else {
                    "AI 识别失败，请在下方选择您购买的一项，或点「重新识别」"
                }
            )
        }
        if (!keepManualSelection) syncLocations(null)
    }
}
