/*
 * Uploads the room's director scripts to the backend, guarded by an expected base revision. It
 * reads the backend settings once and resolves the base revision, then either stops with a message
 * or sends the config name, room name, role description and seven script lists taken from the
 * in-memory module state. A positive revision returned on success becomes the base for the next
 * upload. A 409 failure gets its own message asking the user to pull first.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorSyncRevisionStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.BossBackendHttpException
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import kotlinx.coroutines.flow.first

internal suspend fun pushToBackend(
    bossBackendSettingsStore: BossBackendSettingsStore,
    config: DirectorConfig,
    directorSyncFeedback: MutableState<String>,
    revisionStore: DirectorSyncRevisionStore,
    directorModules: State<List<DirectorTtsModuleConfig>>,
) {
    directorSyncFeedback.value = "正在上传话术到后台…"
    // Settings come from the store's flow rather than a Compose state, so one snapshot serves both
    // revision resolution and the upload.
    val settings = bossBackendSettingsStore.settingsFlow.first()
    // 取指定模块中非空白的条目文字，显示文字为空白时退回原文字
    fun texts(moduleKey: String): List<String> =
        directorModules.value
            .firstOrNull { it.moduleKey == moduleKey }?.items
            ?.mapNotNull { item -> item.displayText.takeIf { it.isNotBlank() } ?: item.text.takeIf { it.isNotBlank() } }
            .orEmpty()

    // 有基准版本时上传带上该版本；首次发布不带；无法确认时放弃上传。
    val resolution = resolveBaseRevision(revisionStore, settings, config.id)
    // Abort returns before any request is made; FirstPush sends null as the expected revision.
    val expectedRevision: Long? = when (resolution) {
        is BaseRevisionResolution.Ready -> resolution.revision
        is BaseRevisionResolution.FirstPush -> null
        is BaseRevisionResolution.Abort -> {
            directorSyncFeedback.value =
                "上传失败：无法确认后台版本（${resolution.reason}），请检查网络后重试。"
            return
        }
    }

    // Local module keys differ from payload keys, e.g. module "closing_deal" fills "salesPush". A
    // missing module gives an empty list. An item with blank display text but text "hi"
    // contributes "hi", and one with both blank is dropped.
    val result = BossBackendClient().reportDirectorConfig(
        settings.baseUrl,
        settings.token,
        config.id,
        config.configName,
        config.roomName,
        config.roleDescription,
        mapOf(
            "coldScene" to texts("cold_scene"),
            "welcome" to texts("welcome"),
            "like" to texts("like"),
            "follow" to texts("follow"),
            "salesPush" to texts("closing_deal"),
            "timed" to texts("timed_broadcast"),
            "keywordReply" to texts("comment_keyword"),
        ),
        expectedRevision,
    )
    // A zero or negative returned revision leaves the stored base unchanged.
    result.onSuccess { newRevision ->
        if (newRevision > 0L) revisionStore.set(config.id, newRevision)
        directorSyncFeedback.value = "话术已上传到后台。"
    }.onFailure { error ->
        // 409 表示后台话术在基准版本之后已被更新，提示先拉取。
        if (error is BossBackendHttpException && error.statusCode == 409) {
            directorSyncFeedback.value =
                "上传失败：后台话术已被运营更新，请先「拉取后台话术」再上传。"
        } else {
            directorSyncFeedback.value = "上传失败：${error.message ?: "未知错误"}"
        }
    }
}
