/*
 * Runs one use of a runtime instruction from claim through text generation, speech audio and
 * playback staging, then confirms it was applied once playback completes. Each step is stored as a
 * status on an execution record. execute validates and claims the instruction, then creates the
 * record or gets an existing one. It moves the record through TEXT_REQUESTING, TEXT_READY,
 * TTS_REQUESTING, AUDIO_READY and PLAYBACK_STAGED, and turns gateway failures or a vanished or
 * terminal record into a Failed result. Playback callbacks later reach onPlaybackResult, which
 * marks the record PLAYING, settles it as PLAYED and then APPLIED, or cancels or fails it.
 * advance, cancel and terminalFailure share one lock and leave terminal records untouched, so a
 * late step cannot overwrite a cancellation.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.data.local.RuntimeInstructionExecutionStore
import com.belnerel.liveassistant.domain.model.DeviceTerminalType
import com.belnerel.liveassistant.domain.model.PlaybackExecutionResult
import com.belnerel.liveassistant.domain.model.PlaybackExecutionState
import com.belnerel.liveassistant.domain.model.RuntimeInstructionExecutionKey
import com.belnerel.liveassistant.domain.model.RuntimeInstructionExecutionRecord
import com.belnerel.liveassistant.domain.model.RuntimeInstructionExecutionStatus
import com.belnerel.liveassistant.domain.model.RuntimeInstructionMode
import java.util.UUID

/**
 * The now function supplies every timestamp written to records and defaults to wall-clock
 * milliseconds.
 */
class RuntimeInstructionExecutionCoordinator(
    private val instructionStore: RuntimeInstructionLifecycle,
    private val executionStore: RuntimeInstructionExecutionStore,
    private val textGateway: RuntimeInstructionTextGateway,
    private val audioGateway: RuntimeInstructionAudioGateway,
    private val bridge: RuntimeInstructionBridge,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    // Guards the read-check-write sequences in advance, cancel and terminalFailure, so the
    // terminal check and the update happen together; it is not held across the gateway calls.
    private val lock = Any()

    // Only the four ids are read directly here; the whole request, including the voice settings,
    // is passed as is to the text and audio gateways.
    data class Request(
        val instructionId: String,
        val configId: String,
        val deviceId: String,
        val liveSessionId: String,
        val baseUrl: String = "",
        val token: String = "",
        val viewerMessage: String = "",
        val voiceId: String = "default_female",
        val speed: Float = 1f,
        val volume: Float = 1f,
        val pitch: Float = 1f
    )

    // Staged means playback was queued, not played. Rejected results leave no record. Failed
    // carries a null record only when the record could no longer be read.
    sealed interface StartResult {
        data class Staged(val record: RuntimeInstructionExecutionRecord) : StartResult
        data class Reused(val record: RuntimeInstructionExecutionRecord) : StartResult
        data class Rejected(val reason: String) : StartResult
        data class Failed(val record: RuntimeInstructionExecutionRecord?, val reason: String) : StartResult
    }

    suspend fun execute(request: Request): StartResult {
        synchronized(lock) { }
        // Both rejections happen before any claim or record exists, so nothing needs releasing.
        var instruction = instructionStore.findById(request.instructionId)
            ?: return StartResult.Rejected("INSTRUCTION_NOT_FOUND")
        if (!RuntimeInstructionContextBuilder.isValidForContext(
                instruction,
                request.configId,
                request.deviceId,
                request.liveSessionId
            )
        ) return StartResult.Rejected("INSTRUCTION_CONTEXT_INVALID")

        // Each call gets a new claim token. Only NEXT_REPLY puts it on the instruction itself.
        val claimToken = UUID.randomUUID().toString()
        // Only NEXT_REPLY claims the instruction; a PERSISTENT instruction can run in parallel,
        // but its record still carries the claim token for result matching.
        when (instruction.executionMode) {
            RuntimeInstructionMode.NEXT_REPLY -> {
                instruction = instructionStore.claimForReply(instruction.instructionId, claimToken)
                    ?: return StartResult.Rejected("NEXT_REPLY_ALREADY_CLAIMED")
            }
            RuntimeInstructionMode.PERSISTENT -> Unit
        }
        val replyRequestId = UUID.randomUUID().toString()
        val executionKey = RuntimeInstructionExecutionKey.build(
            instructionId = instruction.instructionId,
            version = instruction.instructionVersion,
            requestToken = claimToken,
            replyRequestId = replyRequestId,
            sessionId = request.liveSessionId
        )
        // The record returned by the store, not the one built here, drives the rest of the run, so
        // its executionId and status are used from here on.
        val record = executionStore.createOrGet(
            RuntimeInstructionExecutionRecord(
                executionIdempotencyKey = executionKey,
                instructionId = instruction.instructionId,
                instructionVersion = instruction.instructionVersion,
                executionMode = instruction.executionMode,
                claimToken = claimToken,
                requestToken = claimToken,
                replyRequestId = replyRequestId,
                configId = request.configId,
                deviceId = request.deviceId,
                liveSessionId = request.liveSessionId,
                status = RuntimeInstructionExecutionStatus.CLAIMED,
                createdAt = now()
            )
        )
        // An existing record past the claim stage is returned instead of being run again.
        if (record.status !in setOf(
                RuntimeInstructionExecutionStatus.CLAIMED,
                RuntimeInstructionExecutionStatus.CREATED
            )
        ) return StartResult.Reused(record)

        // advance returns null when the record is gone or terminal. For example, if cancelSession
        // marked it CANCELLED, terminalFailure sees the terminal status and returns Failed with
        // the cancelled record unchanged.
        advance(record.executionId) {
            it.copy(status = RuntimeInstructionExecutionStatus.TEXT_REQUESTING)
        } ?: return terminalFailure(record.executionId, "TEXT", "EXECUTION_CANCELLED")
        // runCatching catches any Throwable, and the exception message becomes the failure reason;
        // a null message falls back to TEXT_GENERATION_FAILED.
        val text = runCatching {
            textGateway.generate(instruction, request, claimToken, replyRequestId)
        }.getOrElse { ex ->
            return terminalFailure(record.executionId, "TEXT", ex.message ?: "TEXT_GENERATION_FAILED")
        }
        // A reply of only whitespace, such as "  ", fails here before any speech is requested.
        if (text.isBlank()) return terminalFailure(record.executionId, "TEXT", "EMPTY_REPLY")
        advance(record.executionId) {
            it.copy(status = RuntimeInstructionExecutionStatus.TEXT_READY, textReadyAt = now())
        } ?: return terminalFailure(record.executionId, "TEXT", "EXECUTION_CANCELLED")
        // A cancellation landing between these two advances is reported under stage
        // TTS_OR_DOWNLOAD rather than TEXT.
        advance(record.executionId) {
            it.copy(status = RuntimeInstructionExecutionStatus.TTS_REQUESTING)
        } ?: return terminalFailure(record.executionId, "TTS_OR_DOWNLOAD", "EXECUTION_CANCELLED")
        // A null from prepare is treated as audio not being ready and ends the run as a failure.
        val audio = audioGateway.prepare(text, instruction, request, claimToken, replyRequestId)
            ?: return terminalFailure(record.executionId, "TTS_OR_DOWNLOAD", "AUDIO_NOT_READY")
        advance(record.executionId) {
            it.copy(
                status = RuntimeInstructionExecutionStatus.AUDIO_READY,
                generatedAudioId = audio.generatedAudioId,
                audioReadyAt = now()
            )
        } ?: return terminalFailure(record.executionId, "TTS_OR_DOWNLOAD", "EXECUTION_CANCELLED")
        // The playback ids saved on Staged are what onPlaybackResult later uses to find this
        // record and match results to it.
        return when (
            val result = bridge.enqueue(
                generatedAudioId = audio.generatedAudioId,
                liveSessionId = request.liveSessionId,
                configId = request.configId,
                deviceId = request.deviceId,
                claimToken = record.claimToken
            )
        ) {
            is RuntimeInstructionBridge.Result.Staged -> {
                // If the record turned terminal while enqueueing, the Failed result keeps its
                // existing terminal status.
                val staged = advance(record.executionId) { current ->
                    current.copy(
                        status = RuntimeInstructionExecutionStatus.PLAYBACK_STAGED,
                        playbackRecordId = result.playbackRecordId,
                        playbackTaskId = result.playbackTaskId,
                        queuedAt = now()
                    )
                } ?: return terminalFailure(record.executionId, "BRIDGE", "EXECUTION_CANCELLED")
                StartResult.Staged(staged)
            }
            is RuntimeInstructionBridge.Result.Rejected -> terminalFailure(record.executionId, "BRIDGE", result.reason)
        }
    }

    // Results for unknown tasks, or whose ids and tokens differ from the record, are dropped
    // silently. For example, a result from an earlier claim token is ignored.
    fun onPlaybackResult(result: PlaybackExecutionResult) {
        val record = executionStore.byTask(result.playbackTaskId) ?: return
        if (!matches(record, result)) return
        when (result.result) {
            // A positive startedAt from the player is kept; zero or negative falls back to the
            // local clock.
            PlaybackExecutionState.STARTED -> {
                if (record.status !in TERMINAL) {
                    executionStore.update(record.executionId) {
                        it.copy(
                            status = RuntimeInstructionExecutionStatus.PLAYING,
                            playStartedAt = result.startedAt.takeIf { value -> value > 0L } ?: now()
                        )
                    }
                }
            }
            PlaybackExecutionState.COMPLETED -> settleCompleted(record, result)
            PlaybackExecutionState.CANCELLED -> cancel(record.executionId, result.failedReason.ifBlank { "PLAYBACK_CANCELLED" })
            // Expiry is recorded as FAILED with stage EXPIRED, not as the EXPIRED status.
            PlaybackExecutionState.EXPIRED -> terminalFailure(record.executionId, "EXPIRED", result.failedReason.ifBlank { "AUDIO_EXPIRED" })
            else -> terminalFailure(record.executionId, "PLAYBACK", result.failedReason.ifBlank { result.result.name })
        }
    }

    // The record is marked PLAYED before confirming. PLAYED is not terminal, so a rejected
    // confirmation can still move it to FAILED under stage APPLY. NEXT_REPLY confirms by claim
    // token, PERSISTENT by instruction version.
    private fun settleCompleted(record: RuntimeInstructionExecutionRecord, result: PlaybackExecutionResult) {
        if (record.status in TERMINAL) return
        executionStore.update(record.executionId) {
            it.copy(
                status = RuntimeInstructionExecutionStatus.PLAYED,
                playCompletedAt = result.completedAt.takeIf { value -> value > 0L } ?: now()
            )
        }
        val applied = when (record.executionMode) {
            RuntimeInstructionMode.NEXT_REPLY ->
                instructionStore.confirmApplied(record.instructionId, record.claimToken)
            RuntimeInstructionMode.PERSISTENT ->
                instructionStore.confirmPersistentApplied(
                    record.instructionId,
                    record.instructionVersion
                )
        }
        if (applied == null) {
            terminalFailure(record.executionId, "APPLY", "INSTRUCTION_VERSION_OR_CLAIM_REJECTED")
            return
        }
        executionStore.update(record.executionId) {
            it.copy(
                status = RuntimeInstructionExecutionStatus.APPLIED,
                appliedAt = now(),
                terminalResult = "PLAYED_APPLIED"
            )
        }
    }

    // Cancels every non-terminal record of the session, releasing NEXT_REPLY claims along the way.
    fun cancelSession(liveSessionId: String, reason: String = "SESSION_STOPPED") {
        executionStore.nonTerminalForSession(liveSessionId).forEach { record ->
            cancel(record.executionId, reason)
        }
    }

    // Only records that reached PLAYED are settled, through a synthetic COMPLETED result built
    // from the record itself, so it passes matches. Every other non-terminal record is cancelled
    // rather than replayed.
    fun recover(liveSessionId: String) {
        executionStore.nonTerminalForSession(liveSessionId).forEach { record ->
            when (record.status) {
                RuntimeInstructionExecutionStatus.PLAYED ->
                    onPlaybackResult(resultFor(record, PlaybackExecutionState.COMPLETED))
                else -> cancel(record.executionId, "RECOVERY_NO_REPLAY")
            }
        }
    }

    // The claim is released with a combined reason such as "TEXT:EMPTY_REPLY". The stored reason
    // is cut to 200 characters, while the returned result keeps the full text. An already terminal
    // record is returned unchanged.
    private fun terminalFailure(executionId: String, stage: String, reason: String): StartResult.Failed = synchronized(lock) {
        val current = executionStore.get(executionId) ?: return StartResult.Failed(null, reason)
        if (current.status in TERMINAL) return StartResult.Failed(current, reason)
        if (current.executionMode == RuntimeInstructionMode.NEXT_REPLY && current.claimToken.isNotBlank()) {
            instructionStore.releaseClaim(current.instructionId, current.claimToken, "$stage:$reason")
        }
        val failed = executionStore.update(executionId) {
            it.copy(
                status = RuntimeInstructionExecutionStatus.FAILED,
                failureStage = stage,
                failureReason = reason.take(200),
                terminalResult = "FAILED",
                failedAt = now()
            )
        }
        StartResult.Failed(failed, reason)
    }

    // Applies the change only while the record is still stored and not terminal.
    private fun advance(
        executionId: String,
        transform: (RuntimeInstructionExecutionRecord) -> RuntimeInstructionExecutionRecord
    ): RuntimeInstructionExecutionRecord? {
        synchronized(lock) {
            val current = executionStore.get(executionId) ?: return null
            if (current.status in TERMINAL) return null
            return executionStore.update(executionId, transform)
        }
    }

    // Same shape as terminalFailure, but it sets CANCELLED and returns nothing. The final Unit
    // makes the lambda's type match the early returns.
    private fun cancel(executionId: String, reason: String) = synchronized(lock) {
        val current = executionStore.get(executionId) ?: return
        if (current.status in TERMINAL) return
        if (current.executionMode == RuntimeInstructionMode.NEXT_REPLY && current.claimToken.isNotBlank()) {
            instructionStore.releaseClaim(current.instructionId, current.claimToken, reason)
        }
        executionStore.update(executionId) {
            it.copy(
                status = RuntimeInstructionExecutionStatus.CANCELLED,
                failureStage = "CANCEL",
                failureReason = reason.take(200),
                terminalResult = "CANCELLED",
                cancelledAt = now()
            )
        }
        Unit
    }

    // Every field must match. requestToken is compared against both requestToken and
    // executionToken. execute sets requestToken equal to claimToken, so a valid result carries the
    // same token in all three token fields.
    private fun matches(record: RuntimeInstructionExecutionRecord, result: PlaybackExecutionResult): Boolean =
        record.instructionId == result.instructionId &&
            record.instructionVersion == result.instructionVersion &&
            record.claimToken == result.claimToken &&
            record.requestToken == result.requestToken &&
            record.replyRequestId == result.replyRequestId &&
            record.playbackTaskId == result.playbackTaskId &&
            record.liveSessionId == result.liveSessionId &&
            record.requestToken == result.executionToken

    // Device type is fixed to ANDROID_APP and completedAt is the current time, so settleCompleted
    // stamps the recovery time as the completion time.
    private fun resultFor(
        record: RuntimeInstructionExecutionRecord,
        state: PlaybackExecutionState
    ): PlaybackExecutionResult =
        PlaybackExecutionResult(
            playbackTaskId = record.playbackTaskId,
            playbackRecordId = record.playbackRecordId,
            deviceId = record.deviceId,
            deviceType = DeviceTerminalType.ANDROID_APP,
            liveSessionId = record.liveSessionId,
            executionToken = record.requestToken,
            result = state,
            instructionId = record.instructionId,
            instructionVersion = record.instructionVersion,
            claimToken = record.claimToken,
            requestToken = record.requestToken,
            replyRequestId = record.replyRequestId,
            completedAt = now()
        )

    companion object {
        // PLAYED, PLAYING and the staging states are not terminal and can still be cancelled or
        // failed; RELEASED and EXPIRED are never set by this class.
        private val TERMINAL = setOf(
            RuntimeInstructionExecutionStatus.APPLIED,
            RuntimeInstructionExecutionStatus.RELEASED,
            RuntimeInstructionExecutionStatus.FAILED,
            RuntimeInstructionExecutionStatus.CANCELLED,
            RuntimeInstructionExecutionStatus.EXPIRED
        )
    }
}
