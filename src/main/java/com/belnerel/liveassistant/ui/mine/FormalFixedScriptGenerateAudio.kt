/*
 * Requests fixed audio generation for the pending script items, then clears and resynchronizes the
 * config's local audio cache and reports the counts; the busy flag stays true for the whole
 * request.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendApi
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheRepository
import com.belnerel.liveassistant.data.remote.dto.BossFormalScriptItem

internal suspend fun generateFixedAudioAndSync(
    api: BossBackendApi,
    settings: BossBackendSettings,
    pending: List<BossFormalScriptItem>,
    configId: String,
    moduleType: String,
    busy: MutableState<Boolean>,
    localCache: FormalServerAudioCacheRepository,
    message: MutableState<String>,
    refresh: MutableIntState
) {
    busy.value = true
    api.generateFixedAudio(
        settings.baseUrl,
        settings.token,
        pending.map { it.scriptItemId },
        settings.backendDeviceId ?: 0,
        "android-formal-${configId.takeLast(8)}-$moduleType"
    ).onSuccess { resp ->
        // 清掉本地缓存后重新同步，同步失败不影响结果提示
        localCache.remove(configId)
        runCatching { localCache.synchronize(configId) }
        message.value = "生成完成：成功${resp.successCount}，失败${resp.failedCount}"
        reload(refresh)
    }.onFailure { message.value = it.message ?: "生成失败" }
    busy.value = false
}
