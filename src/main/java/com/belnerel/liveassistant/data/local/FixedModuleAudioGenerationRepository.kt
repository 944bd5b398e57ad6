/*
 * Generates speech audio for one module item and returns a copy of the item that points at the
 * cached file. It picks the text by the item's mode, then checks the stored backend login and the
 * voice chosen for the config. Next it reserves quota, has the backend synthesize the audio,
 * downloads it into the local cache, trims trailing silence and commits the quota. The reservation
 * is released if synthesis or caching fails, and the commit happens only after the file is cached.
 * Every failure becomes a failed `Result` instead of an exception.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.ScriptGenerationQuotaClient
import com.belnerel.liveassistant.data.remote.dto.BossBackendCreateTtsRequest
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.normalizeScriptGenerationText
import com.belnerel.liveassistant.ui.live.AudioMergeUtil
import com.belnerel.liveassistant.ui.live.LiveAudioFileCache
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first

class FixedModuleAudioGenerationRepository(
    private val context: Context
) {
    private val settings = BossBackendSettingsStore(context.applicationContext)
    private val basics = DirectorBasicSettingsStore(context.applicationContext)
    private val quota = ScriptGenerationQuotaClient()
    private val backend = BossBackendClient()

    suspend fun generate(
        configId: String,
        moduleKey: String,
        item: DirectorTtsModuleItem
    ): Result<DirectorTtsModuleItem> {
        return runCatching {
            // The text comes from a different field per mode: `DYNAMIC_SPLICE` uses `fixedText`,
            // `KEYWORD_AUDIO` uses `replyText` and every other mode uses `text`. The normalized
            // text is written back to that same field at the end.
            val text = normalizeScriptGenerationText(
                when (item.mode) {
                    DirectorTtsItemMode.DYNAMIC_SPLICE -> item.fixedText
                    DirectorTtsItemMode.KEYWORD_AUDIO -> item.replyText
                    else -> item.text
                }
                )
            if (text.isBlank()) {
                throw IllegalArgumentException("话术内容不能为空")
            }
            // `first()` reads the current stored snapshot once; it does not keep collecting
            // updates.
            val s = settings.settingsFlow.first()
            if (s.baseUrl.isBlank() || s.token.isBlank()) {
                throw IllegalArgumentException("请先登录并连接后端")
            }
            // Voice settings are looked up by `configId`. With no matching entry the voice id is
            // blank, so generation fails here.
            val basicSettings = basics.settingsFlow.first().firstOrNull { it.configId == configId }
            val voiceId = basicSettings?.voiceId.orEmpty()
            if (voiceId.isBlank()) {
                throw IllegalArgumentException("请先选择主播音色")
            }

            // One id serves both the quota reservation and the TTS request.
            val requestId = UUID.randomUUID().toString()
            // A module key of `cold_scene` maps to `COLD_SCENE` and any other key to `SALES_PUSH`.
            // Speed, volume and pitch are stored as strings; a missing or unparseable value
            // becomes 1.0, so `"1.2"` gives 1.2 and `"fast"` gives 1.0.
            val request = BossBackendCreateTtsRequest(
                s.androidId,
                configId,
                configId,
                item.id,
                if (moduleKey == "cold_scene") "COLD_SCENE" else "SALES_PUSH",
                text,
                voiceId,
                basicSettings?.voiceSpeed?.toDoubleOrNull() ?: 1.0,
                basicSettings?.voiceVolume?.toDoubleOrNull() ?: 1.0,
                basicSettings?.voicePitch?.toDoubleOrNull() ?: 1.0,
                "mp3",
                requestId,
                requestId
            )
            // The raw strings are kept here without parsing: with only a voice set this gives
            // `v1|1.0|1.0|1.0`. It serves as the quota voice hash and as part of the cache key, so
            // changing the voice or the speed produces a new cache entry.
            val voiceParams = buildList {
                add(voiceId)
                add(basicSettings?.voiceSpeed ?: "1.0")
                add(basicSettings?.voiceVolume ?: "1.0")
                add(basicSettings?.voicePitch ?: "1.0")
            }
                .joinToString("|")
            // If the reservation fails, `getOrThrow` aborts before any backend synthesis call is
            // made.
            quota.reserve(
                baseUrl = s.baseUrl,
                token = s.token,
                generationRequestId = requestId,
                text = text,
                configId = configId,
                moduleType = moduleKey,
                entryId = item.id,
                sourceType = "MODULE_TEXT",
                voiceConfigHash = voiceParams
            ).getOrThrow()

            // On failure the reservation is released with the error message, then the error is
            // rethrown.
            val remote = backend.createTts(s.baseUrl, s.token, request)
                .onFailure {
                    quota.release(s.baseUrl, s.token, requestId, it.message.orEmpty())
                }
                .getOrThrow()
            // The same config, item, voice parameters and text always give the same cache key. The
            // token is sent only when `isBackendUrl` reports the resolved audio URL as belonging
            // to the backend; otherwise an empty token is passed.
            val cachedPath = LiveAudioFileCache.cacheFixedAudio(
                context = context.applicationContext,
                audioUrl = BossBackendClient.resolveAudioUrl(s.baseUrl, remote.audioUrl),
                cacheKey = "module|$configId|${item.id}|$voiceParams|$text",
                accessToken = s.token.takeIf { BossBackendClient.isBackendUrl(s.baseUrl, BossBackendClient.resolveAudioUrl(s.baseUrl, remote.audioUrl)) }.orEmpty()
            ).onFailure {
                quota.release(s.baseUrl, s.token, requestId, it.message.orEmpty())
            }.getOrThrow()

            // Replace the cached file with a silence-trimmed version when trimming succeeds.
            val cachedFile = File(cachedPath)
            // Trimming errors are swallowed and leave the downloaded file in place. The trimmed
            // output goes to the same directory, or is passed the file itself when it has no
            // parent.
            val trimmedPath = runCatching {
                AudioMergeUtil.trimTrailingSilenceToWav(cachedFile, cachedFile.parentFile ?: cachedFile)
            }.getOrNull()
            // On success the original is deleted and the trimmed file renamed onto its path, so
            // `cachedPath` stays the path that is returned.
            if (!trimmedPath.isNullOrBlank()) {
                runCatching { cachedFile.delete() }
                runCatching { File(trimmedPath).renameTo(cachedFile) }
            }
            // Quota is committed only once a cached file exists.
            quota.commit(s.baseUrl, s.token, requestId).getOrThrow()

            when (item.mode) {
                DirectorTtsItemMode.DYNAMIC_SPLICE -> item.copy(
                    fixedText = text,
                    fixedAudioPath = cachedPath
                )
                DirectorTtsItemMode.KEYWORD_AUDIO -> item.copy(
                    audioPath = cachedPath,
                    replyText = text
                )
                else -> item.copy(
                    text = text,
                    audioPath = cachedPath
                )
            }
        }
    }
}
