/*
 * Previews a promo script item's fixed recording by fetching the backend config snapshot, finding
 * a ready audio asset for the matching backend script item, downloading it, caching it on disk and
 * playing it locally. Progress and errors go to itemFeedback under the local item id, and
 * previewingPromoItemId marks which item is previewing. Playback completion is handed to
 * promoPreviewAudioEnded inside promoScope.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.ui.common.playAudioFile
import com.belnerel.liveassistant.ui.live.LiveAudioFileCache
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 试听：从后端下载该话术的固定语音，写入 formal 缓存目录后在本地播放。 */
internal suspend fun customerFullScriptPromoPreviewAudio(
    item: DirectorTtsModuleItem,
    settings: BossBackendSettings?,
    promoConfigId: String?,
    context: Context,
    previewingPromoItemId: MutableState<String?>,
    itemFeedback: SnapshotStateMap<String, Pair<String, Boolean>>,
    items: List<DirectorTtsModuleItem>,
    promoScope: CoroutineScope
) {
    android.util.Log.w("PromoAudio", "PREVIEW_ONCLICK item=${item.id}")
    // Set before any network call; each early return below resets it to null so the UI is not left
    // showing the item as previewing.
    previewingPromoItemId.value = item.id
    setPromoItemFeedback(itemFeedback, item.id, "正在试听…", false)
    if (settings == null) {
        // With no settings the pending feedback is removed rather than replaced by an error
        // message.
        itemFeedback.remove(item.id)
        previewingPromoItemId.value = null
        return
    }
    val configId = promoConfigId
    val client = BossBackendClient()
    val snapshot = client.formalDirectorConfigSnapshot(settings.baseUrl, settings.token, configId.orEmpty()).getOrNull()
    val backendItemId = resolvePromoBackendItemId(items, item, snapshot?.scriptItems.orEmpty())
    // Only an asset with one of the three ready statuses and a non-blank URL qualifies, and the
    // first match wins; a failed snapshot fetch also lands here as null and is reported as dynamic
    // text.
    val asset = snapshot?.fixedAudioAssets?.firstOrNull { it.scriptItemId == backendItemId && it.status in setOf("AUDIO_READY", "UPLOADED_AUDIO_READY", "READY") && it.audioUrl.isNotBlank() }
    if (asset == null) {
            setPromoItemFeedback(itemFeedback, item.id, "动态话术，未生成固定语音", true)
            previewingPromoItemId.value = null
            return
    }
    android.util.Log.w("PromoAudio", "PREVIEW_DOWNLOAD asset=${asset.audioId}")
    // Uses & or ? depending on whether the URL already has a query, e.g. a.mp3?v=2 becomes
    // a.mp3?v=2&preview=1 and a.mp3 becomes a.mp3?preview=1.
    val downloadUrl = if (asset.audioUrl.contains("?")) "${asset.audioUrl}&preview=1" else "${asset.audioUrl}?preview=1"
    val formalBytes = client.downloadFormalScriptAudio(settings.baseUrl, settings.token, downloadUrl).getOrNull()
    if (formalBytes == null || formalBytes.isEmpty()) {
                setPromoItemFeedback(itemFeedback, item.id, "试听失败：无法下载音频", true)
                previewingPromoItemId.value = null
                return
    }
    // The cache file is keyed by the backend item id, or by the asset's audioId when none
    // resolved.
    val dest = File(LiveAudioFileCache.formalAssetPath(context, configId.orEmpty(), backendItemId ?: asset.audioId))
    dest.parentFile?.let {
        if (!it.exists() && !it.mkdirs()) {
            setPromoItemFeedback(itemFeedback, item.id, "试听失败：无法创建缓存目录", true)
            previewingPromoItemId.value = null
            return
        }
    }
    // Flushing and syncing the descriptor pushes the bytes to storage before the player opens the
    // path; any exception turns the result into null.
    val written = runCatching {
        java.io.FileOutputStream(dest).use { fos ->
            fos.write(formalBytes)
            fos.flush()
            fos.fd.sync()
        }
        dest.absolutePath
    }.getOrNull()
    if (written.isNullOrBlank() || !dest.exists()) {
        setPromoItemFeedback(itemFeedback, item.id, "试听失败：无法写入音频缓存", true)
        previewingPromoItemId.value = null
        return
    }
    // The callback may run outside a coroutine, so the end handling is launched into promoScope.
    playAudioFile(context, written) { ok ->
        promoScope.launch { promoPreviewAudioEnded(item, ok, itemFeedback, previewingPromoItemId) }
            }
}
