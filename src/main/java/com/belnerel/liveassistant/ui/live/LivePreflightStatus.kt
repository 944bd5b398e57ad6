/*
 * Possible preflight outcomes, each with the label shown to the user.
 */
package com.belnerel.liveassistant.ui.live

enum class LivePreflightStatus(val label: String) {
    READY("可以开播"),
    FIXED_AUDIO_ONLY("固定音频可用"),
    DYNAMIC_AUDIO_ONLY("动态 TTS 可用"),
    NEEDS_ACTION("需要处理"),
    BACKEND_OFFLINE("后端离线"),
    ENTITLEMENT_UNAVAILABLE("权益不可用"),
    BASE_URL_PROBLEM("Base URL 疑似错误")
}
