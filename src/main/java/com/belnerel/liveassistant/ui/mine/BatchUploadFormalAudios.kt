/*
 * Uploads every pending formal audio in a single backend request. Each entry's file extension is
 * checked, its bytes are read and Base64-encoded, and the server returns a count. The config's
 * local cache is then dropped and resynchronized. On success the pending list is cleared, the
 * count is reported and reload(refresh) is called. Any thrown error becomes the message instead,
 * and busy is cleared afterwards in either case.
 */
package com.belnerel.liveassistant.ui.mine

import android.util.Base64

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendApi
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheRepository
import com.belnerel.liveassistant.data.remote.dto.BossFormalAudioUploadRequest

internal suspend fun batchUploadFormalAudios(
    busy: androidx.compose.runtime.MutableState<Boolean>,
    backend: BossBackendApi,
    settings: BossBackendSettings,
    localCache: FormalServerAudioCacheRepository,
    configId: String,
    batchUploads: androidx.compose.runtime.MutableState<List<PendingFormalAudioUpload>>,
    context: android.content.Context,
    message: androidx.compose.runtime.MutableState<String>,
    refresh: androidx.compose.runtime.MutableIntState,
) {
    busy.value = true
    runCatching {
        val uploads = batchUploads.value.map { pending ->
            val extension = pending.fileName.substringAfterLast('.', "").lowercase()
            // The extension is lowercased first, so "a.MP3" passes; a name with no dot gives ""
            // and fails. One failing entry throws and aborts the whole batch before anything is
            // sent.
            require(extension in setOf("mp3", "wav", "ogg", "opus")) { "${pending.fileName}格式不支持，仅支持MP3/WAV/OGG/OPUS" }
            val bytes = readAudioBytes(context, pending.uri)
            BossFormalAudioUploadRequest(
                scriptItemId = pending.scriptItemId,
                fileName = pending.fileName,
                contentBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
            )
        }
        // getOrThrow turns a failed Result into an exception, so network errors also reach
        // onFailure.
        val count = backend.uploadFormalScriptAudios(settings.baseUrl, settings.token, uploads).getOrThrow()
        // The cache is removed before synchronize so the resync starts from empty.
        localCache.remove(configId)
        // A failed cache resync does not fail the upload.
        runCatching { localCache.synchronize(configId) }
        count
    }.onSuccess { count ->
        batchUploads.value = emptyList()
        message.value = "已批量上传${count}个正式音频"
        reload(refresh)
    }.onFailure { error ->
        message.value = error.message ?: "批量上传失败"
    }
    busy.value = false
}
