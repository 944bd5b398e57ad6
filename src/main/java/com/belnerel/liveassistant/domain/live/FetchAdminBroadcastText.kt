package com.belnerel.liveassistant.domain.live

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient

/** 按指令向后台请求广播文本，失败时返回空串。 */
internal suspend fun fetchAdminBroadcastText(
    client: BossBackendClient,
    backend: BossBackendSettings,
    instruction: String,
): String {
    val got = client.adminBroadcast(backend.baseUrl, backend.token, instruction, "")
    // A failure and a null result both give "", the same as empty text.
    return got.getOrNull() ?: ""
}
