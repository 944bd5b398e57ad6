/*
 * Generates fixed audio on the backend for one promo TTS item and reports progress and the result
 * both on that item's row and in the shared promo feedback. The item is marked as generating, a
 * formal config snapshot is fetched, and a device and a backend script item id are resolved. The
 * single-item generation request is then sent. Each path after the settings check clears the
 * generating marker before returning.
 */
package com.belnerel.liveassistant.ui.director

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import java.util.UUID

/**
 * Generates the fixed audio for one promo TTS item on the backend and reports
 * progress and result both on that item's row and in the shared promo feedback.
 */
internal suspend fun promoGenerateAudio(
    item: DirectorTtsModuleItem,
    settings: BossBackendSettings?,
    promoConfigId: String,
    promoDeviceId: Int?,
    promoAudioGeneratingItemId: MutableState<String?>,
    promoItemFeedback: SnapshotStateMap<String, Pair<String, Boolean>>,
    promoFeedback: MutableState<String>,
    promoFeedbackError: MutableState<Boolean>,
    items: List<DirectorTtsModuleItem>,
    onPromoBackendChanged: (() -> Unit)?,
) {
    Log.w("PromoAudio", "ONCLICK item=${item.id}")
    // With no settings the function returns before touching any state, so the generating marker
    // and row feedback stay unchanged.
    val backendSettings = settings ?: return
    promoAudioGeneratingItemId.value = item.id
    setPromoItemFeedback(promoItemFeedback, item.id, "正在生成固定语音…", false)
    val client = BossBackendClient()
    // getOrNull turns a failed snapshot fetch into null rather than an error, so the code
    // continues with the fallback device ids and an empty script list.
    val formal =
        client
            .formalDirectorConfigSnapshot(
                baseUrl = backendSettings.baseUrl,
                token = backendSettings.token,
                configId = promoConfigId,
            ).getOrNull()
    // Device precedence is the snapshot's deviceId, then promoDeviceId, then the settings'
    // backendDeviceId; for example, with no snapshot and promoDeviceId 7, the result is 7.
    val resolvedDeviceId = formal?.deviceId ?: promoDeviceId ?: backendSettings.backendDeviceId
    if (resolvedDeviceId == null) {
        val msg = "请先在控制台绑定设备后再生成固定语音。"
        setPromoItemFeedback(promoItemFeedback, item.id, msg, true)
        promoFeedback.value = msg
        promoFeedbackError.value = true
        promoAudioGeneratingItemId.value = null
        return
    }
    val scriptItems = formal?.scriptItems.orEmpty()
    // Maps the local item to its backend script item id using the full local list and the
    // snapshot's script items; a null result ends in the error branch below.
    val backendItemId = resolvePromoBackendItemId(items, item, scriptItems)
    if (backendItemId == null) {
        val msg = "生成失败：未找到对应后端话术。"
        setPromoItemFeedback(promoItemFeedback, item.id, msg, true)
        promoFeedback.value = msg
        promoFeedbackError.value = true
        promoAudioGeneratingItemId.value = null
              return
          }
          Log.w("PromoAudio", "API_CALL item=$backendItemId deviceId=$resolvedDeviceId")
          // A fresh random idempotency key on each call makes every tap a distinct request.
          client
         .generateFixedAudio(
            baseUrl = backendSettings.baseUrl,
            token = backendSettings.token,
             scriptItemIds = listOf(backendItemId),
             deviceId = resolvedDeviceId,
             idempotencyKey = "promo-manual-${UUID.randomUUID()}",
         ).onSuccess { response ->
             Log.w("PromoAudio", "API_OK success=${response.successCount} failed=${response.failedCount}")
             // The caller is notified whenever the backend answers, even if some items failed.
             onPromoBackendChanged?.invoke()
             // A non-blank first error is mapped to a user message; a blank one falls back to the
             // generic partial-failure text.
             val errMsg = response.firstError.takeIf { it.isNotBlank() }
                 ?.let { mapPromoAudioError(RuntimeException(it)) }
                 ?: "部分生成失败，请重试失败条目"
             // For example, failedCount 0 gives the success text with the error flag false, while
             // failedCount 1 gives errMsg with the flag true.
             val msg =
                 if (response.failedCount == 0) {
                     "固定语音已生成"
                 } else {
                     errMsg
                 }
             setPromoItemFeedback(promoItemFeedback, item.id, msg, response.failedCount != 0)
             promoFeedback.value = msg
             promoFeedbackError.value = response.failedCount != 0
         }.onFailure {
            Log.w("PromoAudio", "API_FAIL error=${it.message.orEmpty()}")
            val msg = mapPromoAudioError(it)
           setPromoItemFeedback(promoItemFeedback, item.id, msg, true)
           promoFeedback.value = msg
             promoFeedbackError.value = true
         }
     promoAudioGeneratingItemId.value = null
}
