package com.belnerel.liveassistant.ui.mine

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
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
