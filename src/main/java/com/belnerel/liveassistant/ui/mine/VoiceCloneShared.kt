package com.belnerel.liveassistant.ui.mine

import android.content.Context
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.data.local.ClonedVoiceStore
import com.belnerel.liveassistant.data.local.PreviewRequestIdStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.PlatformTtsPreviewClient
import com.belnerel.liveassistant.data.remote.PlatformVoiceCloneClient
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val VOICE_CLONE_READING_TEXT =
    "各位家人大家好，我是今天的主播，很高兴在直播间和大家见面。今天为大家介绍精选好物，感谢大家的关注和支持。"

fun defaultCloneVoiceName(now: Date = Date()): String {
    // Month and day as four digits, so the default name repeats each year.
    val suffix = SimpleDateFormat("MMdd", Locale.CHINA).format(now)
    return "我的克隆音色$suffix"
}

// Returns null when the backend is not configured or the request fails.
suspend fun fetchCloneQuota(settings: BossBackendSettings): CloneQuota? = try {
    if (settings.baseUrl.isBlank() || settings.token.isBlank()) {
        null
    } else {
        val response = BossBackendClient().queryEntitlement(settings.baseUrl, settings.token).getOrThrow()
        CloneQuota(
            response.cloneAttemptsTotal,
            response.cloneAttemptsUsed,
        )
    }
} catch (_: Throwable) {
    null
}

/** Model of the preview service for built-in voices and for cloned voices. */
internal const val SYSTEM_VOICE_PREVIEW_MODEL = "qwen3-tts-flash"
internal const val CLONE_VOICE_PREVIEW_MODEL = "qwen3-tts-vc-2026-01-22"

/** Platform clients reach the platform service at the backend base URL with the login token. */
internal fun platformTtsPreviewClient(settings: BossBackendSettings) =
    PlatformTtsPreviewClient(settings.baseUrl.trimEnd('/').ifBlank { "https://backend.example" }, settings.token)

internal fun platformVoiceCloneClient(settings: BossBackendSettings) =
    PlatformVoiceCloneClient(settings.baseUrl.trimEnd('/').ifBlank { "https://backend.example" }, settings.token)

/**
 * Asks the preview service for [text] in [voiceId]. The request id is kept per account and voice until
 * a preview succeeds, so a retry is not charged twice.
 */
internal suspend fun fetchPreviewAudio(
    settings: BossBackendSettings,
    previewStore: PreviewRequestIdStore,
    ttsClient: PlatformTtsPreviewClient,
    voiceId: String,
    model: String,
    text: String,
): Result<ByteArray> {
    val accountId = settings.accountId.ifBlank { "local" }
    val requestId = previewStore.getOrCreate(accountId, voiceId)
    return ttsClient.preview(voiceId, text, model, requestId).map { it.bytes }.onSuccess {
        runCatching { previewStore.removeIfEquals(accountId, voiceId, requestId) }
    }
}

/**
 * Clones a voice from [audioBytes]. The account's clone quota is checked with the backend first: no
 * answer or no attempts left refuses the clone. The new voice is saved with a preview sample of the
 * reading text (blank path when the sample could not be made). Returns the voice and the quota after it.
 */
internal suspend fun cloneVoiceFromAudio(
    context: Context,
    settings: BossBackendSettings,
    cloneClient: PlatformVoiceCloneClient,
    cloneStore: ClonedVoiceStore,
    previewRequestIdStore: PreviewRequestIdStore,
    clonePreviewClient: PlatformTtsPreviewClient,
    name: String,
    consentConfirmed: Boolean,
    audioBytes: ByteArray,
    mimeType: String,
): Pair<ClonedVoice, CloneQuota> {
    val quota = fetchCloneQuota(settings) ?: error("无法查询克隆次数，请先登录并连接后端。")
    check(quota.remaining > 0) { "克隆次数已用完，请联系运营续购次数包。" }
    val displayName = name.trim().take(30).ifBlank { defaultCloneVoiceName() }
    val result = cloneClient.clone(displayName, audioBytes, mimeType, consentConfirmed, cloneStore.accountId()).getOrThrow()
    val previewPath = fetchPreviewAudio(
        settings, previewRequestIdStore, clonePreviewClient, result.voiceId, CLONE_VOICE_PREVIEW_MODEL, VOICE_CLONE_READING_TEXT,
    ).mapCatching { bytes ->
        val file = File(File(context.filesDir, "voice_clone_previews").apply { mkdirs() }, "${result.voiceId}.wav")
        file.writeBytes(bytes)
        file.absolutePath
    }.getOrDefault("")
    val voice = ClonedVoice(
        voiceId = result.voiceId,
        displayName = displayName,
        targetModel = result.targetModel,
        createdAt = System.currentTimeMillis(),
        fallbackMode = result.fallbackMode,
        previewFilePath = previewPath,
    )
    cloneStore.add(voice)
    cloneStore.recordSuccessfulClone()
    return voice to quota.copy(used = quota.used + 1)
}
