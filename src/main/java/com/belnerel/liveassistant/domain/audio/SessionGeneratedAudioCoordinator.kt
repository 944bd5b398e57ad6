/*
 * Produces one synthesized audio file for a reply text and keeps the store's record in step
 * through CREATED, requesting, TTS-ready, downloading, verifying and then ready, failed or
 * expired. prepareFromReplyText builds an idempotency key and reuses a READY record that has the
 * same key. Otherwise it creates a record, asks the backend for TTS, downloads the returned URL
 * into a .part file, hashes it and renames it to its final name. A generation token is shared by
 * all calls. newGeneration and invalidateSession replace it, and each in-flight call compares its
 * captured copy against it after every slow step, so work started before a stop is dropped.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.data.local.SessionGeneratedAudioStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossBackendCreateTtsRequest
import com.belnerel.liveassistant.domain.model.GeneratedAudioStatus
import com.belnerel.liveassistant.domain.model.SessionGeneratedAudio
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Orchestrates: idempotency check → TTS call → file download → ready persistence.
 *
 * Call [newGeneration] on start/begin and [invalidateSession] on stop/end/exit/clear/logout.
 */
class SessionGeneratedAudioCoordinator(
    private val backendClient: BossBackendClient,
    private val store: SessionGeneratedAudioStore,
    private val filesDir: java.io.File,
    private val httpClient: OkHttpClient = OkHttpClient(),
) {
    /** Regenerated on each start/begin; stale callbacks compare against this. */
    private var generationToken: String = UUID.randomUUID().toString()

    /**
     * Call before a new session starts so that later calls capture a fresh token.
     */
    fun newGeneration() { generationToken = UUID.randomUUID().toString() }
    /**
     * Replaces the token, so any call that captured the earlier token fails its next stale check
     * and its record is marked expired.
     */
    fun invalidateSession() { generationToken = "" }

    /**
     * Generate TTS for [replyText] and download the audio file, keyed by its idempotency key.
     * Returns the final SessionGeneratedAudio record, an already existing record if the key
     * is taken, or null on failure.
     */
    suspend fun prepareFromReplyText(
        replyText: String,
        replyRequestId: String,
        instructionId: String,
        instructionVersion: Long,
        requestToken: String,
        configId: String,
        deviceId: String,
        liveSessionId: String,
        voiceId: String = "default_female",
        speed: Float = 1f,
        volume: Float = 1f,
        pitch: Float = 1f,
        provider: String = "mock",
        baseUrl: String = "",
        token: String = "",
    ): SessionGeneratedAudio? {
        // Captured once: every later stale check compares against this value, not against the
        // token that is current at that moment.
        val startToken = generationToken

        // Idempotency check
        val idempotencyKey = GeneratedAudioIdempotencyKey.build(
            liveSessionId = liveSessionId,
            replyRequestId = replyRequestId,
            instructionId = instructionId,
            instructionVersion = instructionVersion,
            replyText = replyText,
            voiceId = voiceId,
            speed = speed,
            volume = volume,
            pitch = pitch,
            provider = provider,
        )
        // A record under this key that is not READY does not stop a new attempt, so a failed or
        // expired key is tried again.
        val existing = store.findByKey(idempotencyKey)
        if (existing != null && existing.status == GeneratedAudioStatus.READY) return existing

        // Prepare local directory
        val sessionDir = java.io.File(filesDir, "session_generated_audio/$liveSessionId").apply { mkdirs() }

        // Create record
        val generatedId = UUID.randomUUID().toString()
        // The text is trimmed before hashing here, while the idempotency key receives the
        // untrimmed text.
        val replyTextSha1 = GeneratedAudioIdempotencyKey.sha1(replyText.trim())
        // With the defaults this hashes "default_female|1.0|1.0|1.0|mock", because Float values
        // print as 1.0.
        val voiceConfigSha1 = GeneratedAudioIdempotencyKey.sha1(
            "$voiceId|$speed|$volume|$pitch|$provider"
        )
        // If create returns null, the method returns the earlier lookup, which may be null or a
        // record that is not READY.
        val audio = store.create(
            SessionGeneratedAudio(
                generatedAudioId = generatedId,
                replyRequestId = replyRequestId,
                instructionId = instructionId,
                instructionVersion = instructionVersion,
                requestToken = requestToken,
                configId = configId,
                deviceId = deviceId,
                liveSessionId = liveSessionId,
                replyText = replyText,
                replyTextHash = replyTextSha1,
                voiceConfigHash = voiceConfigSha1,
                ttsIdempotencyKey = idempotencyKey,
                status = GeneratedAudioStatus.CREATED,
            )
        ) ?: return existing // another concurrent call won

        // Every exception thrown below, including the stale-check cancellations, falls through to
        // the catch block, which sets a final status and returns null.
        return try {
            // Call TTS
            store.markRequestingTts(audio.generatedAudioId)
            // The same idempotency key goes to the backend, so a repeated request can be matched
            // there too.
            val ttsResult = backendClient.createTts(
                baseUrl = baseUrl,
                token = token,
                request = BossBackendCreateTtsRequest(
                    deviceId = deviceId,
                    liveRoomId = liveSessionId,
                    configId = configId,
                    scene = "DYNAMIC_REPLY",
                    text = replyText,
                    voice = voiceId,
                    speed = speed.toDouble(),
                    volume = volume.toDouble(),
                    pitch = pitch.toDouble(),
                    format = "mp3",
                    idempotencyKey = idempotencyKey,
                ),
            )

            // Stale check
            if (startToken != generationToken) throw CancellationException("Session stopped")

            // A failed Result and a blank audioUrl are both turned into exceptions, so they end in
            // markFailed.
            val ttsResp = ttsResult.getOrNull() ?: throw IllegalStateException("TTS call failed")
            // A missing taskId is stored as 0.
            val taskId = ttsResp.taskId ?: 0L
            val audioUrl = ttsResp.audioUrl
            if (audioUrl.isBlank()) throw IllegalStateException("TTS returned empty audioUrl")
            store.markTtsReady(audio.generatedAudioId, audioUrl, taskId)

            val ext = "mp3"
            val stableFile = java.io.File(sessionDir, "${audio.generatedAudioId}.$ext")
            val partFile = java.io.File(sessionDir, "${audio.generatedAudioId}.$ext.part")

            // The record points at the .part path, and that path only becomes the stable file
            // after verification.
            store.markDownloading(audio.generatedAudioId, partFile.absolutePath)

            // This is checked again before any network download begins.
            if (startToken != generationToken) throw CancellationException("Session stopped")

            // Download
            partFile.delete()
            // Resolved against baseUrl, since the backend may return a relative path.
            val absoluteUrl = BossBackendClient.resolveAudioUrl(baseUrl, audioUrl)
            val req = Request.Builder().url(absoluteUrl).build()
            val resp = httpClient.newCall(req).execute()
            // The response is closed before throwing, so the connection is released on an HTTP
            // error.
            if (!resp.isSuccessful) {
                partFile.delete()
                resp.close()
                throw IllegalStateException("HTTP ${resp.code}")
            }
            // Streams the body straight to disk without holding the whole file in memory.
            resp.body!!.byteStream().use { i -> partFile.outputStream().use { o -> i.copyTo(o) } }
            resp.close()

            // A session stopped during the download discards the bytes already written.
            if (startToken != generationToken) { partFile.delete(); throw CancellationException("Session stopped") }

            store.markVerifying(audio.generatedAudioId, partFile.absolutePath)
            val fileSize = partFile.length()
            // An empty body is treated as a failure rather than a ready file.
            if (fileSize <= 0) { partFile.delete(); throw IllegalStateException("Downloaded file is 0 bytes") }

            // This SHA-256 hex string is what gets stored in contentHash.
            val fileHash = sha256(partFile)
            // Renaming only after hashing means the final .mp3 name exists only for a fully
            // downloaded, non-empty file.
            if (!partFile.renameTo(stableFile)) throw IllegalStateException("Rename failed")

            store.markReady(
                id = audio.generatedAudioId,
                filePath = stableFile.absolutePath,
                fileSize = fileSize,
                contentHash = fileHash,
            )
        } catch (e: Exception) {
            // Only a cancellation raised while the token has changed counts as expired. Any other
            // error, or a cancellation with the token unchanged, is recorded as failed with its
            // message cut to 200 characters.
            if (e is CancellationException && startToken != generationToken) {
                store.markExpired(audio.generatedAudioId)
            } else {
                store.markFailed(audio.generatedAudioId, e.message?.take(200) ?: "unknown")
            }
            // Clean up partial file
            val partPath = "$sessionDir/${audio.generatedAudioId}.mp3.part"
            // This rebuilds the same .part path as partFile, because that variable is out of scope
            // in the catch block.
            java.io.File(partPath).delete()
            null
        }
    }

    /**
     * Reads in 8192-byte chunks and returns 64 lowercase hex characters.
     */
    private fun sha256(file: java.io.File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { i -> val buf = ByteArray(8192); var n: Int; while (i.read(buf).also { n = it } != -1) digest.update(buf, 0, n) }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
