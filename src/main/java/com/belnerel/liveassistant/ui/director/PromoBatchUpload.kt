/*
 * Sends every queued promo recording to the backend in one append call for the given config, then
 * reports the outcome through the shared Compose states. The uploading flag, pending list and
 * dialog flag are reset before the result is inspected. A success shows the returned count, fires
 * the backend-changed callback and starts syncPromoItems in promoScope. A failure shows the error
 * message and sets the error flag.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossFormalScriptItem
import com.belnerel.liveassistant.data.remote.dto.BossPromoAudioAppendRequest
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun uploadPromoBatch(
    settings: BossBackendSettings,
    promoConfigId: String,
    promoBatchFiles: MutableState<List<PromoBatchPending>>,
    promoBatchUploading: MutableState<Boolean>,
    showPromoBatchDialog: MutableState<Boolean>,
    onPromoBackendChanged: (() -> Unit)?,
    promoScope: CoroutineScope,
    promoFeedback: MutableState<String>,
    promoFeedbackError: MutableState<Boolean>,
    promoBackendSettings: BossBackendSettings?,
    items: List<DirectorTtsModuleItem>,
    onPromoAppended: ((List<BossFormalScriptItem>) -> Unit)?,
) {
    val client = BossBackendClient()
    // Each pending entry becomes one request with its text trimmed, and a blank management label
    // is sent as null instead of an empty string.
    val result =
        client.uploadAppendFormalPromoAudios(
            baseUrl = settings.baseUrl,
            token = settings.token,
            configId = promoConfigId,
            files =
                promoBatchFiles.value
                    .map { pending ->
                        BossPromoAudioAppendRequest(
                            pending.text.trim(),
                            pending.fileName,
                            pending.contentBase64,
                            pending.managementLabel.takeIf { it.isNotBlank() },
                        )
                    },
        )
    // These resets run on failure as well, so a failed upload also drops the queued files and
    // closes the dialog.
    promoBatchUploading.value = false
    promoBatchFiles.value = emptyList<PromoBatchPending>()
    showPromoBatchDialog.value = false
    result.onSuccess { count ->
        promoFeedback.value = "已新增 $count 条促单话术并上传本人录音"
        promoFeedbackError.value = false
        onPromoBackendChanged?.invoke()
        // The sync is launched rather than awaited, so this function returns before it finishes,
        // and it is given the nullable promoBackendSettings rather than settings.
        promoScope.launch {
            syncPromoItems(promoBackendSettings, promoConfigId, items, onPromoAppended)
        }
    }.onFailure { error ->
        promoFeedback.value = error.message ?: "批量新增促单录音失败"
        // The fixed text above is used only when the exception has no message.
        promoFeedbackError.value = true
    }
}
