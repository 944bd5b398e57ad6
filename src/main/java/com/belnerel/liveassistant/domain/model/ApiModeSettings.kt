/*
 * Holds gateway settings as an immutable data class, with limits and TTS parameters kept as
 * strings that carry defaults, and derives the values a task reads from them.
 */
package com.belnerel.liveassistant.domain.model

/**
 * 平台算力网关设置。
 */
data class ApiModeSettings(
    val mode: ApiUsageMode = ApiUsageMode.PLATFORM_MANAGED,
    val managedGatewayBaseUrl: String = "",
    val managedCustomerToken: String = "",
    val managedCustomerName: String = "",
    val managedLiveMaxCostText: String = "10",
    val managedHourlyMaxCostText: String = "5",
    val managedAiPerMinuteText: String = "20",
    val managedTtsCharsPerMinuteText: String = "3000",
    val platformLlmModel: String = "qwen-turbo",
    val platformTtsModel: String = "qwen3-tts-flash-realtime",
    val platformVoiceId: String = "Cherry",
    val platformVoiceName: String = "芊悦",
    val ttsSpeed: String = "1.0",
    val ttsVolume: String = "1.0",
    val ttsPitch: String = "1.0",
    val ttsFormat: String = "mp3",
    val ttsSampleRate: String = "24000"
) {
    /**
     * Returns the same label whatever mode holds.
     */
    val modeText: String get() = "通义平台算力"

    val ttsProviderForTask: String get() = "alibaba_qwen_gateway"

    /**
     * A blank value such as "  " falls back to "Cherry", while any other value passes through
     * unchanged; voiceNameForTask does the same.
     */
    val voiceIdForTask: String get() = platformVoiceId.ifBlank { "Cherry" }

    val voiceNameForTask: String get() = platformVoiceName.ifBlank { "芊悦" }
}
