/*
 * Turns a stored generated-audio entry into a playback task, keeping a persisted playback record
 * in step with each outcome. enqueueReady looks up the audio and derives an idempotency key from
 * it. It creates or reuses a playback record under that key, then runs the session, expiry,
 * file-path, size and hash checks in a fixed order. It hands the task to the sink and advances the
 * record through validated, task-created and staged, or marks it rejected or expired at the first
 * failed check. A lock shared by all instances serializes these calls.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.data.local.GeneratedAudioPlaybackStore
import com.belnerel.liveassistant.data.local.SessionGeneratedAudioStore
import com.belnerel.liveassistant.domain.model.GeneratedAudioPlaybackRecord
import com.belnerel.liveassistant.domain.model.GeneratedAudioPlaybackRejectReason
import com.belnerel.liveassistant.domain.model.GeneratedAudioPlaybackSourceType
import com.belnerel.liveassistant.domain.model.GeneratedAudioStatus
import com.belnerel.liveassistant.domain.model.SessionGeneratedAudio
import com.belnerel.liveassistant.domain.model.UnifiedDiscard
import com.belnerel.liveassistant.domain.model.UnifiedInterrupt
import com.belnerel.liveassistant.domain.model.UnifiedPlaybackTask
import com.belnerel.liveassistant.domain.model.UnifiedPriority
import com.belnerel.liveassistant.domain.model.UnifiedTaskType
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Validates a ready SessionGeneratedAudio (session, file location, size and content hash)
 * and stages a UnifiedPlaybackTask for it through the task sink.
 */
class SessionGeneratedAudioPlaybackBridge(
    private val sessionGeneratedAudioStore: SessionGeneratedAudioStore,
    private val playbackStore: GeneratedAudioPlaybackStore,
    private val liveSessionValidityChecker: LiveSessionValidityChecker,
    private val taskSink: GeneratedAudioPlaybackTaskSink,
    private val filesDir: File,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    // Both outcomes expose the playback record. It is null only in the Rejected case where the
    // audio id was not found, because no record exists yet at that point.
    sealed interface Result {
        val playbackRecord: GeneratedAudioPlaybackRecord?

        data class Staged(
            override val playbackRecord: GeneratedAudioPlaybackRecord,
            val task: UnifiedPlaybackTask?,
            val reused: Boolean
        ) : Result

        /**
         * The record here reflects the rejected or expired marking when the store returns it.
         * Otherwise it falls back to the last record the bridge held.
         */
        data class Rejected(
            override val playbackRecord: GeneratedAudioPlaybackRecord?,
            val reason: GeneratedAudioPlaybackRejectReason
        ) : Result
    }

    // Callers get Staged with a task only on the first call for a given idempotency key. Later
    // calls for the same audio return the existing record with task null and reused true, whatever
    // state that record is in. They do not repeat the checks.
    fun enqueueReady(
        generatedAudioId: String,
        expectedLiveSessionId: String,
        expectedConfigId: String,
        expectedDeviceId: String,
        sourceType: GeneratedAudioPlaybackSourceType = GeneratedAudioPlaybackSourceType.OTHER,
        claimToken: String = ""
    ): Result = synchronized(lock) {
        val audio = sessionGeneratedAudioStore.findByGeneratedAudioId(generatedAudioId)
            ?: return Result.Rejected(null, GeneratedAudioPlaybackRejectReason.AUDIO_NOT_FOUND)
        // The key is built only from the stored audio's own fields, not from the expected ids. So
        // a retry with different arguments still maps to the same record.
        val idempotencyKey = playbackIdempotencyKey(
            liveSessionId = audio.liveSessionId,
            generatedAudioId = audio.generatedAudioId,
            replyRequestId = audio.replyRequestId,
            contentHash = audio.contentHash
        )
        val pending = buildRecord(audio, idempotencyKey, sourceType, claimToken)
        // createOrGet is the deduplication point. Because of the lock, two concurrent calls in
        // this process cannot both see created as true for one key.
        val createResult = playbackStore.createOrGet(pending)
        if (!createResult.created) {
            return Result.Staged(createResult.record, task = null, reused = true)
        }
        val playbackRecordId = createResult.record.playbackRecordId

        // Every rejection after the record exists goes through this helper, so the persisted
        // record carries the reason name. If markRejected returns null, the freshly created record
        // is returned unchanged.
        fun reject(reason: GeneratedAudioPlaybackRejectReason): Result.Rejected {
            val rejected = playbackStore.markRejected(playbackRecordId, reason.name)
            return Result.Rejected(rejected ?: createResult.record, reason)
        }

        if (audio.status != GeneratedAudioStatus.READY) {
            return reject(GeneratedAudioPlaybackRejectReason.AUDIO_NOT_READY)
        }
        if (audio.liveSessionId != expectedLiveSessionId) {
            return reject(GeneratedAudioPlaybackRejectReason.SESSION_MISMATCH)
        }
        if (audio.configId != expectedConfigId) {
            return reject(GeneratedAudioPlaybackRejectReason.CONFIG_MISMATCH)
        }
        if (audio.deviceId != expectedDeviceId) {
            return reject(GeneratedAudioPlaybackRejectReason.DEVICE_MISMATCH)
        }
        // This runs only after the stored ids match the expected ones. It asks whether that
        // session, config and device is still the live one.
        if (!liveSessionValidityChecker.isCurrentSessionActive(
                expectedLiveSessionId,
                expectedConfigId,
                expectedDeviceId
            )
        ) {
            return reject(GeneratedAudioPlaybackRejectReason.SESSION_NOT_ACTIVE)
        }
        // Expiry here uses the audio's own expiresAt, and the record is marked expired rather than
        // rejected.
        if (audio.expiresAt <= now()) {
            val expired = playbackStore.markExpired(playbackRecordId)
            return Result.Rejected(expired ?: createResult.record, GeneratedAudioPlaybackRejectReason.AUDIO_EXPIRED)
        }
        val file = File(audio.localFilePath)
        if (!file.exists()) {
            return reject(GeneratedAudioPlaybackRejectReason.AUDIO_NOT_FOUND)
        }
        // A name ending in .part, in any letter case, is refused even though the file exists.
        if (file.name.endsWith(".part", ignoreCase = true)) {
            return reject(GeneratedAudioPlaybackRejectReason.PART_FILE_REJECTED)
        }
        val sessionDir = File(filesDir, "session_generated_audio/${audio.liveSessionId}")
        // Both paths are canonicalized, so symlinks and ".." segments are resolved before the
        // containment check.
        val canonicalSessionDir = sessionDir.canonicalFile
        val canonicalFile = try {
            file.canonicalFile
        } catch (e: Exception) {
            return reject(GeneratedAudioPlaybackRejectReason.PATH_OUTSIDE_SESSION_DIRECTORY)
        }
        // The trailing separator keeps a sibling directory from passing. For example, a file under
        // "session_generated_audio/s1x/" does not start with "session_generated_audio/s1/". It
        // also rejects the session directory itself.
        if (!canonicalFile.path.startsWith("${canonicalSessionDir.path}${File.separator}")) {
            return reject(GeneratedAudioPlaybackRejectReason.PATH_OUTSIDE_SESSION_DIRECTORY)
        }
        // An empty file is reported as EMPTY_FILE before the size comparison. So a stored size of
        // zero never reaches FILE_SIZE_MISMATCH.
        if (canonicalFile.length() <= 0L) {
            return reject(GeneratedAudioPlaybackRejectReason.EMPTY_FILE)
        }
        if (canonicalFile.length() != audio.fileSizeBytes) {
            return reject(GeneratedAudioPlaybackRejectReason.FILE_SIZE_MISMATCH)
        }
        // The stored hash may be in either case, since the comparison ignores case against the
        // lowercase hex digest.
        val actualHash = sha256(canonicalFile)
        if (!actualHash.equals(audio.contentHash, ignoreCase = true)) {
            return reject(GeneratedAudioPlaybackRejectReason.CONTENT_HASH_MISMATCH)
        }

        val validated = playbackStore.markValidated(playbackRecordId)
            ?: return reject(GeneratedAudioPlaybackRejectReason.TASK_CREATION_FAILED)

        // The task lives for a window after the audio's last update, capped by the audio's expiry.
        // With updatedAt 1,000,000, a RUNTIME_INSTRUCTION source and expiresAt 1,045,000, the
        // window gives 1,060,000 and the cap makes it 1,045,000.
        val taskExpiresAt = minOf(
            audio.updatedAt + expiryWindowMillis(sourceType),
            audio.expiresAt
        )
        // This is checked again after hashing because the window can be shorter than the audio
        // expiry, and time has passed during file reads.
        if (taskExpiresAt <= now()) {
            val expired = playbackStore.markExpired(playbackRecordId)
            return Result.Rejected(expired ?: validated, GeneratedAudioPlaybackRejectReason.AUDIO_EXPIRED)
        }
        // The task points at the canonical path that was validated, not the stored path. It reuses
        // the idempotency key as its dedupe key.
        val task = UnifiedPlaybackTask(
            taskId = UUID.randomUUID().toString(),
            taskType = UnifiedTaskType.GENERATED_REPLY_AUDIO,
            priority = UnifiedPriority.GENERATED_REPLY_AUDIO,
            source = "session_generated_audio_bridge",
            configId = audio.configId,
            generatedAudioId = audio.generatedAudioId,
            localFilePath = canonicalFile.absolutePath,
            displayText = audio.replyText,
            createdAt = now(),
            expiresAt = taskExpiresAt,
            interruptPolicy = UnifiedInterrupt.LOWER_PRIORITY,
            resumePolicy = UnifiedDiscard.DISCARD,
            playbackIdempotencyKey = idempotencyKey,
            liveSessionId = audio.liveSessionId,
            deviceId = audio.deviceId,
            replyRequestId = audio.replyRequestId,
            instructionId = audio.instructionId,
            instructionVersion = audio.instructionVersion,
            requestToken = audio.requestToken,
            claimToken = claimToken,
            sourceType = sourceType.name,
            contentHash = audio.contentHash,
            fileSizeBytes = audio.fileSizeBytes,
            dedupeKey = idempotencyKey
        )
        // The task id is recorded before submission. If the sink then fails, the record is
        // rejected with that id already on it.
        val tasked = playbackStore.markTaskCreated(playbackRecordId, task.taskId)
            ?: return reject(GeneratedAudioPlaybackRejectReason.TASK_CREATION_FAILED)
        // A sink that throws and a sink that reports failure are both treated as rejection.
        val sinkResult = try {
            taskSink.submit(task)
        } catch (e: Throwable) {
            kotlin.Result.failure(e)
        }
        if (sinkResult.isFailure) {
            return reject(GeneratedAudioPlaybackRejectReason.SINK_REJECTED)
        }
        // If markStaged returns null, the task-created record is reported. The task was still
        // submitted.
        val staged = playbackStore.markStaged(playbackRecordId)
        return Result.Staged(staged ?: tasked, task = task, reused = false)
    }

    private fun buildRecord(
        audio: SessionGeneratedAudio,
        idempotencyKey: String,
        sourceType: GeneratedAudioPlaybackSourceType,
        claimToken: String
    ): GeneratedAudioPlaybackRecord {
        // This uses the same expiry formula as the task. The record and the task start with
        // matching expiry, although it is computed from now() at different moments.
        val expiresAt = minOf(audio.updatedAt + expiryWindowMillis(sourceType), audio.expiresAt)
        return GeneratedAudioPlaybackRecord(
            playbackIdempotencyKey = idempotencyKey,
            generatedAudioId = audio.generatedAudioId,
            replyRequestId = audio.replyRequestId,
            instructionId = audio.instructionId,
            instructionVersion = audio.instructionVersion,
            claimToken = claimToken,
            requestToken = audio.requestToken,
            configId = audio.configId,
            deviceId = audio.deviceId,
            liveSessionId = audio.liveSessionId,
            sourceType = sourceType,
            localFilePath = audio.localFilePath,
            contentHash = audio.contentHash,
            fileSizeBytes = audio.fileSizeBytes,
            priority = UnifiedPriority.GENERATED_REPLY_AUDIO.level,
            createdAt = now(),
            expiresAt = expiresAt
        )
    }

    private fun expiryWindowMillis(sourceType: GeneratedAudioPlaybackSourceType): Long =
        when (sourceType) {
            // Runtime-instruction audio gets 60 seconds from its last update. Every other source
            // type gets 30 seconds.
            GeneratedAudioPlaybackSourceType.RUNTIME_INSTRUCTION -> TimeUnit.SECONDS.toMillis(60)
            else -> TimeUnit.SECONDS.toMillis(30)
        }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The file is streamed in 8 KiB chunks, so large files are hashed without loading them
        // whole. read returns -1 at end of stream, which ends the loop.
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read >= 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string for SHA-256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        /**
         * Because the lock lives in the companion object, calls are serialized across every bridge
         * instance in the process, not only per instance.
         */
        private val lock = Any()

        /**
         * The four fields are joined with "|" and hashed, so equal inputs always give the same
         * 64-character hex key.
         */
        fun playbackIdempotencyKey(
            liveSessionId: String,
            generatedAudioId: String,
            replyRequestId: String,
            contentHash: String
        ): String = listOf(
            liveSessionId,
            generatedAudioId,
            replyRequestId,
            contentHash
        ).joinToString("|").let { raw ->
            MessageDigest.getInstance("SHA-256")
                .digest(raw.toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
    }
}
