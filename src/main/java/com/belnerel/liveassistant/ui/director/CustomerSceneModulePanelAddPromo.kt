/*
 * Adds one promo line typed by the user. The line is pushed to the backend first, and only on
 * success is it saved locally and sent for audio generation. The module is saved twice, once with
 * the text item and once with the generated item, and the form state is reset afterwards.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig

/** TTS → 音频 → 促单固定：把用户单条文字发到后台 URGENCY 档，再走固定 TTS 生成本地音频。 */
internal suspend fun customerSceneModulePanelAddPromo(
    settings: BossBackendSettings,
    configId: String,
    promoAddText: MutableState<String>,
    module: DirectorTtsModuleConfig,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit,
    generator: FixedModuleAudioGenerationRepository,
    refreshPromoBackend: () -> Unit,
    audioFeedback: MutableState<String>,
    audioFeedbackError: MutableState<Boolean>,
    showPromoAddSingle: MutableState<Boolean>,
    promoAddSaving: MutableState<Boolean>
) {
    val client = BossBackendClient()
    val pushed = client.addFormalScriptItems(
        settings.baseUrl,
        settings.token,
        configId,
        "URGENCY",
        listOf(promoAddText.value.trim()),
    )
    pushed.onSuccess {
        val text = promoAddText.value.trim()
        val sort = (module.items.maxOfOrNull { item -> item.sortIndex } ?: 0) + 1
        val base = buildNewScriptItem(text, sort, true)
        // Saving the text item before generation keeps it even if audio generation fails.
        onSaveModule(module.copy(items = module.items + base))

        val generated = generator.generate(configId, module.moduleKey, base)
        generated.onSuccess { audioItem ->
            onSaveModule(module.copy(items = module.items + audioItem))
        }
        generated.onFailure { error ->
            audioFeedback.value = "文字已保存，音频生成失败：${error.message ?: "请重试"}"
            audioFeedbackError.value = true
        }
        refreshPromoBackend()
        showPromoAddSingle.value = false
        promoAddText.value = ""
    }.onFailure { e ->
        audioFeedback.value = e.message ?: "添加失败"
        audioFeedbackError.value = true
    }
    // Cleared after both backend outcomes so the button leaves its saving state.
    promoAddSaving.value = false
}
