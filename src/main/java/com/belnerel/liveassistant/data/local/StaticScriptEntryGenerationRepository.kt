/*
 * Turns a script entry's text into cached speech audio and keeps the entry's stored status in step
 * with each stage. It first checks the text, backend login and voice, then tries to reuse audio
 * the backend already made for the same voice settings. Otherwise it reserves quota, asks the
 * backend for TTS, downloads the result into the local cache and commits the quota. The order is
 * fixed: reserve, create, cache, commit. After every stage the entry is saved with a RESERVED,
 * GENERATING, FAILED or READY status.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.ScriptGenerationQuotaClient
import com.belnerel.liveassistant.data.remote.dto.BossBackendCreateTtsRequest
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.ScriptEntryGenerationStatus
import com.belnerel.liveassistant.domain.model.normalizeScriptGenerationText
import com.belnerel.liveassistant.ui.live.LiveAudioFileCache
import kotlinx.coroutines.flow.first
import java.util.UUID

class StaticScriptEntryGenerationRepository(
    private val context: Context
) {
    /**
     * Entries go through this store after every status change, so a stored entry shows how far
     * generation got.
     */
    private val entries = ScriptEntryStore(context.applicationContext)
    private val quota = ScriptGenerationQuotaClient()
    private val backend = BossBackendClient()
    private val backendSettings = BossBackendSettingsStore(context.applicationContext)
    private val basicSettings = DirectorBasicSettingsStore(context.applicationContext)

    /**
     * Any exception thrown inside, including failed require checks and errors rethrown from the
     * backend calls, comes back as a failed Result instead of propagating.
     */
    suspend fun generate(
        entry: ScriptEntry,
        repairExistingAudio: Boolean = false,
        voiceOverride: String? = null
    ): Result<ScriptEntry> = runCatching {
        require(entry.textContent.isNotBlank()) { "话术内容不能为空" }
        val backendSettingsValue = backendSettings.settingsFlow.first()
        require(backendSettingsValue.baseUrl.isNotBlank() && backendSettingsValue.token.isNotBlank()) {
            "请先连接后端并登录"
        }
        val baseUrl = backendSettingsValue.baseUrl
        val token = backendSettingsValue.token
        val appContext = context.applicationContext
        // Voice settings come from the director settings whose configId matches the entry. When
        // none match, the voice must come from the override, and speed, volume and pitch fall back
        // to 1.0.
        val directorSettings = basicSettings.settingsFlow.first().firstOrNull { it.configId == entry.configId }
        // A blank override counts as absent. For example, an override of "" falls through to the
        // configured voiceId.
        val voiceId = voiceOverride?.takeIf { it.isNotBlank() } ?: directorSettings?.voiceId.orEmpty()
        require(voiceId.isNotBlank()) { "请先选择音色" }
        val generationText = normalizeScriptGenerationText(entry.textContent)
        // The raw setting strings are joined as they are. Voice "v1" with no matching settings
        // gives "v1|1.0|1.0|1.0", and a stored speed of "1" gives a different key from "1.0".
        val audioCacheKey = listOf(
            voiceId,
            directorSettings?.voiceSpeed ?: "1.0",
            directorSettings?.voiceVolume ?: "1.0",
            directorSettings?.voicePitch ?: "1.0"
        ).joinToString("|")
        // Reuse the audio already generated on the backend when it can still be downloaded.
        if (!repairExistingAudio && entry.remoteAudioUrl.isNotBlank() && entry.voiceConfigHash == audioCacheKey) {
            // A failed download here is not an error. Control simply falls through to a fresh
            // generation.
            val cachedAudio = LiveAudioFileCache.cacheFixedAudio(
                context = appContext,
                audioUrl = BossBackendClient.resolveAudioUrl(baseUrl, "/tts/audio?generationRequestId=${entry.generationRequestId}"),
                cacheKey = "script_entry|${entry.configId}|${entry.entryId}|$audioCacheKey",
                accessToken = token
            )
            if (cachedAudio.isSuccess) {
                return@runCatching entry.copy(
                    localAudioPath = cachedAudio.getOrThrow(),
                    voiceConfigHash = audioCacheKey,
                    generationStatus = ScriptEntryGenerationStatus.READY
                ).also { entries.save(it) }
            }
        }
        // One fresh id serves as the quota reservation id, the TTS idempotency key and the script
        // generation id, so all three backend calls refer to the same attempt.
        val nextEntry = entry.copy(
            generationRequestId = UUID.randomUUID().toString()
        )
        val reservedEntry = nextEntry.copy(
            voiceConfigHash = audioCacheKey,
            generationStatus = ScriptEntryGenerationStatus.RESERVED
        )
        // RESERVED is saved before the quota call, so the entry is marked even if the call never
        // returns.
        entries.save(reservedEntry)
        quota.reserve(
            baseUrl = baseUrl,
            token = token,
            generationRequestId = nextEntry.generationRequestId,
            text = generationText,
            configId = nextEntry.configId,
            moduleType = nextEntry.moduleType,
            entryId = nextEntry.entryId,
            sourceType = if (nextEntry.createdBy == "BATCH_IMPORT") "BATCH_IMPORT" else "MANUAL_TEXT",
            voiceConfigHash = audioCacheKey,
            qualityRepairOf = if (repairExistingAudio) entry.generationRequestId else ""
        ).getOrElse { error ->
            entries.save(
                nextEntry.copy(
                    voiceConfigHash = audioCacheKey,
                    generationStatus = ScriptEntryGenerationStatus.FAILED
                )
            )
            throw error
        }
        val generatingEntry = reservedEntry.copy(
            generationStatus = ScriptEntryGenerationStatus.GENERATING
        )
        entries.save(generatingEntry)
        val ttsResult = backend.createTts(
            baseUrl = baseUrl,
            token = token,
            request = BossBackendCreateTtsRequest(
                deviceId = backendSettingsValue.androidId,
                liveRoomId = nextEntry.configId,
                configId = nextEntry.configId,
                itemId = nextEntry.entryId,
                scene = if (nextEntry.moduleType == "cold_scene") "COLD_SCENE" else "SALES_PUSH",
                text = generationText,
                voice = voiceId,
                speed = directorSettings?.voiceSpeed?.toDoubleOrNull() ?: 1.0,
                volume = directorSettings?.voiceVolume?.toDoubleOrNull() ?: 1.0,
                pitch = directorSettings?.voicePitch?.toDoubleOrNull() ?: 1.0,
                format = "mp3",
                idempotencyKey = nextEntry.generationRequestId,
                scriptGenerationRequestId = nextEntry.generationRequestId
            )
        )
        // When TTS fails, the reserved quota is released with the error message before the entry
        // is marked FAILED.
        val response = ttsResult.getOrElse { error ->
            quota.release(baseUrl, token, nextEntry.generationRequestId, error.message.orEmpty())
            entries.save(
                nextEntry.copy(
                    voiceConfigHash = audioCacheKey,
                    generationStatus = ScriptEntryGenerationStatus.FAILED
                )
            )
            throw error
        }
        // If the response gives a blank itemId, the entry's own id is used as the audio asset id.
        val itemId = response.itemId.ifBlank { entry.entryId }
        val cachedAudio = LiveAudioFileCache.cacheFixedAudio(
            context = appContext,
            audioUrl = BossBackendClient.resolveAudioUrl(baseUrl, response.audioUrl),
            cacheKey = "script_entry|${entry.configId}|${entry.entryId}|$audioCacheKey",
            accessToken = token.takeIf { BossBackendClient.isBackendUrl(baseUrl, BossBackendClient.resolveAudioUrl(baseUrl, response.audioUrl)) }.orEmpty()
        ).getOrElse { error ->
            quota.release(baseUrl, token, nextEntry.generationRequestId, error.message.orEmpty())
            entries.save(
                nextEntry.copy(
                    voiceConfigHash = audioCacheKey,
                    generationStatus = ScriptEntryGenerationStatus.FAILED
                )
            )
            throw error
        }
        // When the commit fails, the entry is saved as FAILED and the error rethrown, even though
        // the audio is already cached.
        quota.commit(baseUrl, token, nextEntry.generationRequestId).getOrElse { error ->
            entries.save(
                nextEntry.copy(
                    voiceConfigHash = audioCacheKey,
                    generationStatus = ScriptEntryGenerationStatus.FAILED
                )
            )
            throw error
        }
        // The stored text becomes the normalized text that was actually spoken.
        val readyEntry = nextEntry.copy(
            textContent = generationText,
            audioAssetId = itemId,
            localAudioPath = cachedAudio,
            remoteAudioUrl = response.audioUrl,
            voiceConfigHash = audioCacheKey,
            generationStatus = ScriptEntryGenerationStatus.READY
        )
        entries.save(readyEntry)
        // Failure to enqueue the upload is swallowed, so the entry still comes back as READY.
        runCatching { AudioAssetUploader.enqueue(appContext, readyEntry.configId, readyEntry.entryId) }
        readyEntry
    }
}
