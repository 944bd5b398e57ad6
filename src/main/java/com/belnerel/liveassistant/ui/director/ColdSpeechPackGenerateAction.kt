/*
 * Requests new cold-scene lines from the backend language model and stages them for preview rather
 * than saving them. The guard checks run first. Success fills the preview state and opens the
 * preview, while failure only sets the feedback text.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.PlatformColdSpeechPackLlmClient
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.ScriptEntry
import java.util.UUID

suspend fun coldSpeechPackGenerateAction(
    config: DirectorConfig?,
    count: Int,
    rewrite: Int,
    coldPackLlm: PlatformColdSpeechPackLlmClient,
    backendSettings: State<BossBackendSettings>,
    feedback: MutableState<String>,
    entries: State<List<ScriptEntry>>,
    configId: String,
    finalPackName: String,
    pendingAiPackName: MutableState<String>,
    aiPreviewItems: MutableState<List<AiPreviewTextItem>>,
    showAiPreview: MutableState<Boolean>,
) {
    // Both the URL and the token must be non-blank; otherwise no request is made.
    if (backendSettings.value.baseUrl.isBlank() || backendSettings.value.token.isBlank()) {
        feedback.value = "请先登录并连接后端，才能使用通义生成新话术包。"
        return
    }
    if (config == null) {
        feedback.value = "当前直播方案不可用。"
        return
    }
    feedback.value = "正在调用通义生成 $count 条冷场话术（改写 $rewrite%）…"
    // Only existing texts with this configId and module type cold_scene are sent as source
    // material, and a fresh UUID identifies each request.
    coldPackLlm.generate(
        backendSettings.value.baseUrl,
        backendSettings.value.token,
        UUID.randomUUID().toString(),
        config.liveTypeText,
        config.roleDescription,
        entries.value
            .filter { it.configId == configId && it.moduleType == "cold_scene" }
            .map { it.textContent },
        count,
        rewrite,
    ).onSuccess { result ->
        pendingAiPackName.value = finalPackName
        // Each preview item gets its own random id, so identical texts stay distinct.
        aiPreviewItems.value = result.coldSceneTexts.map { AiPreviewTextItem(UUID.randomUUID().toString(), it) }
        showAiPreview.value = true
        // Clearing the feedback removes the progress message set before the call.
        feedback.value = ""
    }.onFailure { error ->
        feedback.value = error.message ?: "通义生成冷场话术包失败，本次不会保存话术。"
    }
}
