/*
 * Pulls the room's director config from the backend and applies it on this device, reporting
 * progress and outcome through the shared feedback state. On success it reads the current modules
 * once, merges the pulled JSON into them and saves the result. It then records or clears the sync
 * revision, and finally overwrites the catalog record's role description when that differs. On
 * failure only the feedback text changes, so local modules, revision and catalog stay as they
 * were.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.DirectorSyncRevisionStore
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorConfig
import kotlinx.coroutines.flow.first

internal suspend fun pullLatestScripts(
    config: DirectorConfig,
    directorSyncFeedback: MutableState<String>,
    bossBackendSettings: State<BossBackendSettings>,
    directorTtsModuleStore: DirectorTtsModuleStore,
    revisionStore: DirectorSyncRevisionStore,
    currentCatalogRecord: DirectorConfigRecord?,
    catalogStore: DirectorConfigCatalogStore,
) {
    // Set before the network call so the UI shows progress while the suspend call runs.
    directorSyncFeedback.value = "正在同步最新话术…"
    val result = BossBackendClient().pullDirectorConfig(
        baseUrl = bossBackendSettings.value.baseUrl,
        token = bossBackendSettings.value.token,
        roomKey = config.id,
    )
    result.onSuccess { json ->
        // 将后台话术合并入本机模块。
        val currentModules = directorTtsModuleStore.modulesFlow(config.id).first()
        val pulled = applyPulledScripts(currentModules, json)
        directorTtsModuleStore.saveModules(config.id, pulled)
        // 更新上传基准版本；revision 不大于 0 时清除。
        val rev = json.optLong("revision")
        // optLong yields 0 when "revision" is missing or not numeric, so a response without a
        // revision clears the stored base instead of leaving an older one in place.
        if (rev > 0L) {
            revisionStore.set(config.id, rev)
        } else {
            revisionStore.clear(config.id)
        }
        // 一并同步后台的人设描述，覆盖本机。
        if (json.has("roleDescription")) {
            val pulledRole = json.optString("roleDescription").trim()
            // Nothing is written without a current catalog record or when the trimmed value
            // already matches; a whitespace-only value trims to an empty string and replaces the
            // description.
            if (currentCatalogRecord != null &&
                pulledRole != currentCatalogRecord.config.roleDescription
            ) {
                catalogStore.upsert(
                    currentCatalogRecord.copy(
                        config = currentCatalogRecord.config.copy(roleDescription = pulledRole),
                    ),
                )
            }
        }
        directorSyncFeedback.value = "话术已同步到本机；文字变化的条目会标记为待重新生成音频。"
    }.onFailure { error ->
        directorSyncFeedback.value = "同步失败：${error.message ?: "未知错误"}"
    }
}
