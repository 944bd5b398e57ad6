/*
 * Requests fixed-audio generation on the backend for the selected script items. On success it
 * drops and resyncs the config's local cache, clears the selection, reports the success and
 * failure counts, and calls reload(refresh). On failure it shows the error message instead. busy
 * is set before the call and cleared after it.
 */
package com.belnerel.liveassistant.ui.mine

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendApi
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheRepository
import com.belnerel.liveassistant.data.remote.dto.BossFormalScriptItem

internal suspend fun generateSelectedFormalAudios(
    backend: BossBackendApi,
    settings: BossBackendSettings,
    selected: List<BossFormalScriptItem>,
    configId: String,
    moduleType: String,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    localCache: FormalServerAudioCacheRepository,
    selectedForGeneration: androidx.compose.runtime.MutableState<Set<String>>,
    message: androidx.compose.runtime.MutableState<String>,
    refresh: androidx.compose.runtime.MutableIntState,
) {
    busy.value = true
    // The idempotency key combines the last 8 characters of configId, moduleType and the hex of
    // the id list's hashCode read as unsigned. For example, a hash of -1 becomes "ffffffff".
    // List.hashCode depends on order, so the same ids in the same order give the same key. A
    // missing backendDeviceId is sent as 0.
    backend.generateFixedAudio(
        baseUrl = settings.baseUrl,
        token = settings.token,
        scriptItemIds = selected.map { it.scriptItemId },
        deviceId = settings.backendDeviceId ?: 0,
        idempotencyKey = "android-formal-selected-${configId.takeLast(8)}-$moduleType-${selected.map { it.scriptItemId }.hashCode().toUInt().toString(16)}",
    ).onSuccess { result ->
        localCache.remove(configId)
        // A failed cache resync does not fail the generation.
        runCatching { localCache.synchronize(configId) }
        selectedForGeneration.value = emptySet()
        message.value = "多选生成完成：成功${result.successCount}，失败${result.failedCount}"
        reload(refresh)
    }.onFailure { error ->
        message.value = error.message ?: "多选生成失败"
    }
    busy.value = false
}
