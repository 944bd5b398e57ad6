/*
 * Downloads one fixed audio asset, writes it to a preview file under the app cache directory and
 * queues it for playback, keeping busy set during the download; download errors and later playback
 * errors both go to the message state.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendApi
import com.belnerel.liveassistant.data.remote.dto.BossFormalFixedAudioAsset
import com.belnerel.liveassistant.data.remote.dto.BossFormalScriptItem
import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest
import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator

import java.io.File

internal suspend fun previewFormalFixedAudio(
    backend: BossBackendApi,
    settings: BossBackendSettings,
    asset: BossFormalFixedAudioAsset,
    busy: MutableState<Boolean>,
    context: Context,
    moduleType: String,
    configId: String,
    item: BossFormalScriptItem,
    message: MutableState<String>
) {
    busy.value = true
    backend.downloadFormalScriptAudio(
        settings.baseUrl,
        settings.token,
        asset.audioUrl
    ).onSuccess { bytes ->
        val previewDir = File(context.cacheDir, "formal_audio_preview").apply { mkdirs() }
        // Files are named by audio id, so previewing the same asset again overwrites its earlier
        // file; a blank format falls back to mp3, e.g. id 7 with format "" gives 7.mp3.
        val previewFile = File(previewDir, "${asset.audioId}.${asset.format.ifBlank { "mp3" }}")
        previewFile.writeBytes(bytes)
        // Only a moduleType of exactly "COLD" selects the cold scene; any other value, including
        // "cold", plays as a sales push.
        LiveAudioPlaybackCoordinator.enqueue(
            LiveAudioPlaybackRequest(
                id = "formal-preview-${asset.audioId}",
                sceneType = if (moduleType == "COLD") LiveAudioSceneType.COLD_SCENE else LiveAudioSceneType.SALES_PUSH,
                configId = configId,
                text = item.text,
                localAudioPath = previewFile.absolutePath,
                onError = { message.value = it }
            )
        )
    }.onFailure {
        message.value = it.message ?: "试听下载失败"
    }
    busy.value = false
}
