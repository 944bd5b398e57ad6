/*
 * Regenerates the text of one director TTS promo item through the backend and reports the outcome
 * to Compose state. It marks the item as regenerating and looks up its backend script item id in a
 * config snapshot. It then asks the backend to regenerate that item and reloads the snapshot to
 * read the new text. Each outcome writes the same message to the per-item feedback map (message
 * plus error flag, keyed by item id) and to the global feedback states. The save and
 * backend-changed callbacks run only when new, different text arrives.
 */
package com.belnerel.liveassistant.ui.director

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

internal class PromoRegenerateAction(
    private val item: DirectorTtsModuleItem,
    private val promoBackendSettings: BossBackendSettings?,
    private val promoConfigId: String,
    private val promoRegeneratingItemId: MutableState<String?>,
    private val promoItemFeedback: SnapshotStateMap<String, Pair<String, Boolean>>,
    private val items: List<DirectorTtsModuleItem>,
    private val promoFeedback: MutableState<String>,
    private val promoFeedbackError: MutableState<Boolean>,
    private val onPromoTextSaved: ((DirectorTtsModuleItem, String) -> Unit)?,
    private val onPromoBackendChanged: (() -> Unit)?,
) {
    suspend fun regenerate() {
        Log.w("PromoRegen", "ONCLICK item=${item.id}")
        // This is set before any network call so the UI can show progress for this item, and it is
        // cleared to null on every non-throwing exit.
        promoRegeneratingItemId.value = item.id
        promoItemFeedback[item.id] = "正在重新生成…" to false
        // With no settings, no request is made: the error is shown and the regenerating marker is
        // cleared before returning.
        val settings = promoBackendSettings ?: run {
            val message = "重新生成失败：后端未配置。"
            promoItemFeedback[item.id] = message to true
            promoFeedback.value = message
            promoFeedbackError.value = true
            promoRegeneratingItemId.value = null
            return
        }
        val client = BossBackendClient()
        Log.w("PromoRegen", "VIEWMODEL_RESOLVE settings=${settings.baseUrl.isNotBlank()}")
        // A failed snapshot fetch becomes null, so id resolution runs against an empty script list
        // instead of failing here.
        val snapshot = client.formalDirectorConfigSnapshot(
            settings.baseUrl,
            settings.token,
            promoConfigId,
        ).getOrElse { null }
        val backendId = resolvePromoBackendItemId(items, item, snapshot?.scriptItems.orEmpty())
        // A null id means no backend script item matched the local item, so the regenerate request
        // is never sent.
        if (backendId == null) {
            val message = "重新生成失败：未找到对应后端话术。"
            promoItemFeedback[item.id] = message to true
            promoFeedback.value = message
            promoFeedbackError.value = true
            promoRegeneratingItemId.value = null
            return
        }
        Log.w("PromoRegen", "API_CALL item=$backendId")
        val response = client.contentFactoryRegenerateItem(
            settings.baseUrl,
            settings.token,
            backendId,
        )
        // The success and failure handlers are separate lets over the same Result, and only one of
        // them runs.
        response.getOrNull()?.let { generated ->
            Log.w("PromoRegen", "API_OK generated=${generated.generated} status=${generated.status}")
            // A successful call still counts as failure if nothing was generated or the status is
            // FAILED or PARTIAL. For example, generated=3 with status PARTIAL shows the error.
            if (generated.generated <= 0 || generated.status == "FAILED" || generated.status == "PARTIAL") {
                val message = "当前话术生成服务暂不可用，请稍后再试。"
                promoItemFeedback[item.id] = message to true
                promoFeedback.value = message
                promoFeedbackError.value = true
            } else {
                // Reload the config snapshot to read the regenerated text of this script item.
                val fresh = client.formalDirectorConfigSnapshot(
                    settings.baseUrl,
                    settings.token,
                    promoConfigId,
                ).getOrElse { null }
                // A missing script item or null text becomes an empty string and takes the
                // blank-text branch.
                val regeneratedText = fresh?.scriptItems
                    ?.firstOrNull { scriptItem -> scriptItem.scriptItemId == backendId }
                    ?.text
                    .orEmpty()
                if (regeneratedText.isBlank()) {
                    val message = "重新生成完成，但未取到新文本。"
                    promoItemFeedback[item.id] = message to true
                    promoFeedback.value = message
                    promoFeedbackError.value = true
                } else if (regeneratedText == item.displayText) {
                    val message = "未生成不同内容，请稍后再试。"
                    promoItemFeedback[item.id] = message to true
                    promoFeedback.value = message
                    promoFeedbackError.value = true
                } else {
                    // Only this branch saves the text locally and notifies that the backend
                    // changed; both callbacks are optional.
                    onPromoTextSaved?.invoke(item, regeneratedText)
                    onPromoBackendChanged?.invoke()
                    promoItemFeedback[item.id] = "已重新生成" to false
                    promoFeedback.value = "已重新生成"
                    promoFeedbackError.value = false
                }
            }
        }
        response.exceptionOrNull()?.let { error ->
            Log.w("PromoRegen", "API_FAIL error=${error.message.orEmpty()}")
            // The exception is mapped to a user-facing message before it is shown.
            val friendly = mapPromoRegenerateError(error)
            promoItemFeedback[item.id] = friendly to true
            promoFeedback.value = friendly
            promoFeedbackError.value = true
        }
        // This runs after both result branches; the early returns clear the marker themselves.
        promoRegeneratingItemId.value = null
    }
}
