package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnerel.liveassistant.data.local.AutomationPlanStep
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.ClonedVoiceStore
import com.belnerel.liveassistant.data.local.PreviewRequestIdStore
import com.belnerel.liveassistant.data.remote.PlatformTtsPreviewClient
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.ui.common.TemporaryAudioPreviewPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun textValue24(state: MutableState<String>) = state.value

private fun flagValue27(state: MutableState<Boolean>) = state.value

private fun setFlagValue28(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun flagValue30(state: MutableState<Boolean>) = state.value

internal fun setFlagValue31(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun textValue33(state: MutableState<String>) = state.value

internal fun flagValue36(state: MutableState<Boolean>) = state.value

internal fun setFlagValue37(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun textValue39(state: MutableState<String>) = state.value

private fun textValue42(state: MutableState<String>) = state.value

internal fun textValue45(state: MutableState<String>) = state.value

internal fun textValue48(state: MutableState<String>) = state.value

private fun flagValue51(state: MutableState<Boolean>) = state.value

internal fun setFlagValue52(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

internal fun voiceOptionsValue54(state: MutableState<List<PackVoiceOption>>) = state.value

internal fun previewingVoiceIdValue57(state: MutableState<String>) = state.value

private fun voicePreviewErrorValue60(state: MutableState<String>) = state.value

internal fun textValue63(state: MutableState<String>) = state.value

private fun flagValue66(state: MutableState<Boolean>) = state.value

private fun setFlagValue67(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun uriListValue69(state: MutableState<List<Uri>>) = state.value

private fun flagValue72(state: MutableState<Boolean>) = state.value

private fun setFlagValue73(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun textValue75(state: MutableState<String>) = state.value

private fun scriptEntryValue78(state: MutableState<ScriptEntry?>): ScriptEntry? = state.value

private fun flagValue81(state: MutableState<Boolean>) = state.value

internal fun setFlagValue82(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun flagValue84(state: MutableState<Boolean>) = state.value

internal fun setFlagValue85(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun speechPackValue87(state: MutableState<SpeechPack?>): SpeechPack? = state.value

private fun flagValue90(state: MutableState<Boolean>) = state.value

internal fun setFlagValue91(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

internal fun previewTextItemsValue93(state: MutableState<List<AiPreviewTextItem>>) = state.value

internal fun textValue96(state: MutableState<String>) = state.value

internal fun setFlagValue100(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

internal fun flagValue99(state: MutableState<Boolean>) = state.value

internal fun intValue102(state: MutableState<Int>) = state.value

internal fun setIntValue103(
    state: MutableState<Int>,
    value: Int
) {
    state.value = value
}

private fun boxedIntValue105(state: MutableState<Int?>) = state.value

internal fun longValue108(state: MutableState<Long?>) = state.value

private fun planStepsValue111(state: MutableState<List<AutomationPlanStep>>) = state.value

private fun flagValue114(state: MutableState<Boolean>) = state.value

private fun setFlagValue115(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun textValue117(state: MutableState<String>) = state.value

private fun stringListValue120(state: MutableState<List<String>>) = state.value

internal fun previewVoice(
    scope: CoroutineScope,
    previewingVoiceId: MutableState<String>,
    backendSettings: State<BossBackendSettings>,
    voicePreviewError: MutableState<String>,
    context: Context,
    voicePreviewPlayer: TemporaryAudioPreviewPlayer,
    voiceId: String
) {
    // A non-blank previewingVoiceId works as a single-flight lock. While one preview is loading or
    // playing, further taps are ignored.
    if (voiceId.isBlank() || previewingVoiceId.value.isNotBlank()) return
    // Both the base URL and the token are required. Without them the error is shown and the lock
    // is never taken.
    if (backendSettings.value.baseUrl.isBlank() || backendSettings.value.token.isBlank()) {
        voicePreviewError.value = "请先登录并连接后端"
        return
    }
    // The lock is set synchronously, before the coroutine starts, so a second call in the same
    // frame already sees it and returns.
    previewingVoiceId.value = voiceId
    voicePreviewError.value = ""
    scope.launch {
        // Voices found in the cloned-voice store are sent with a different model name than
        // built-in voices.
        val isClonedVoice = ClonedVoiceStore(context.applicationContext)
            .list()
            .any { it.voiceId == voiceId }

        // 获取账号ID和请求ID
        val accountId = backendSettings.value.accountId.ifBlank { "local" }
        val store = PreviewRequestIdStore(context.applicationContext)
        // The request ID is kept per account and voice. Every failed attempt therefore retries
        // with the same ID until one succeeds.
        val requestId = store.getOrCreate(accountId, voiceId)

        // Trailing slashes are trimmed. A base URL made only of slashes becomes blank and falls
        // back to the default host.
        val result = PlatformTtsPreviewClient(
            baseUrl = backendSettings.value.baseUrl.trimEnd('/').ifBlank { "https://backend.example" },
            token = backendSettings.value.token
        ).preview(
            voice = voiceId,
            text = "各位家人大家好，我是您的直播间智能导播助手，很高兴为大家介绍今天的商品。",
            model = if (isClonedVoice) "qwen3-tts-vc-2026-01-22" else "qwen3-tts-flash",
            requestId = requestId
        )

        if (result.isSuccess) {
            val audio = result.getOrThrow()
            // The stored ID is removed only if it still matches this attempt. A failure here is
            // ignored so that playback still proceeds.
            runCatching { store.removeIfEquals(accountId, voiceId, requestId) }

            runCatching {
                // On success the lock is released only in the completion callback, so it stays
                // held for the whole playback.
                voicePreviewPlayer.play(audio.bytes) {
                    previewingVoiceId.value = ""
                }
                voicePreviewError.value = ""
            }.getOrElse { exception ->
                voicePreviewError.value = exception.message ?: "试听播放失败"
                previewingVoiceId.value = ""
            }
        } else {
            // On request failure the message is shown and the lock is released, which allows an
            // immediate retry.
            result.exceptionOrNull()?.let { error ->
                voicePreviewError.value = error.message ?: "试听失败"
                previewingVoiceId.value = ""
            }
        }
    }
}
