/*
 * Builds one execution pipeline for runtime instructions by giving a coordinator four adapters.
 * The adapters cover the instruction lifecycle store, a backend text reply call, session audio
 * preparation and the playback bridge. The audio coordinator and the playback runtime are handed
 * the same session audio store and filesDir. Playback outcomes reach the coordinator through an
 * observer on the playback scheduler, added in init. A runtime is registered per live session and
 * stopped or recovered by session id.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.data.local.GeneratedAudioPlaybackStore
import com.belnerel.liveassistant.data.local.RuntimeInstructionExecutionStore
import com.belnerel.liveassistant.data.local.RuntimeInstructionStore
import com.belnerel.liveassistant.data.local.SessionGeneratedAudioStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.BossBackendRuntimeInstructionRequest
import com.belnerel.liveassistant.domain.model.GeneratedAudioPlaybackSourceType
import com.belnerel.liveassistant.domain.model.RuntimeInstruction
import com.belnerel.liveassistant.domain.model.SessionGeneratedAudio
import java.io.File

/**
 * The constructor parameters are not kept as properties; only the helpers and adapters built below
 * capture them.
 */
class RuntimeInstructionExecutionRuntime(
    backendClient: BossBackendClient,
    instructionStore: RuntimeInstructionStore,
    executionStore: RuntimeInstructionExecutionStore,
    sessionAudioStore: SessionGeneratedAudioStore,
    playbackStore: GeneratedAudioPlaybackStore,
    validityChecker: LiveSessionValidityChecker,
    filesDir: File,
    executor: UnifiedPlaybackExecutor
) {
    private val sessionCoordinator = SessionGeneratedAudioCoordinator(
        backendClient = backendClient,
        store = sessionAudioStore,
        filesDir = filesDir
    )

    private val playbackRuntime = SessionGeneratedAudioPlaybackRuntime(
        sessionAudioStore = sessionAudioStore,
        playbackStore = playbackStore,
        validityChecker = validityChecker,
        filesDir = filesDir,
        executor = executor
    )
    /**
     * The playback bridge is fetched once here and reused by every enqueue call from the adapter
     * below.
     */
    private val bridge = playbackRuntime.bridge()

    val coordinator = RuntimeInstructionExecutionCoordinator(
        instructionStore = object : com.belnerel.liveassistant.domain.audio.RuntimeInstructionLifecycle {
            override fun findById(instructionId: String) = instructionStore.findById(instructionId)
            override fun claimForReply(instructionId: String, requestToken: String) = instructionStore.claimForReply(instructionId, requestToken)
            override fun confirmApplied(instructionId: String, requestToken: String) = instructionStore.confirmApplied(instructionId, requestToken)
            override fun releaseClaim(instructionId: String, requestToken: String, reason: String) = instructionStore.releaseClaim(instructionId, requestToken, reason)
            override fun confirmPersistentApplied(instructionId: String, expectedVersion: Long) = instructionStore.confirmPersistentApplied(instructionId, expectedVersion)
        },
        executionStore = executionStore,
        textGateway = object : RuntimeInstructionTextGateway {
            override suspend fun generate(
                instruction: RuntimeInstruction,
                request: RuntimeInstructionExecutionCoordinator.Request,
                requestToken: String,
                replyRequestId: String
            ): String {
                // The instruction and its request token are converted into the backend's runtime
                // instruction form before the reply call.
                val runtimeInstruction = BossBackendRuntimeInstructionRequest.fromInstruction(instruction, requestToken)
                // getOrThrow rethrows a backend failure to the coordinator, so a failed call never
                // yields empty reply text. audienceName and liveType go as empty strings, and
                // the other profile fields go as null.
                return backendClient.createTextOnlyReply(
                    baseUrl = request.baseUrl,
                    token = request.token,
                    deviceId = request.deviceId,
                    liveRoomId = request.liveSessionId,
                    scene = "RUNTIME_INSTRUCTION",
                    audienceName = "",
                    message = request.viewerMessage,
                    liveType = "",
                    audienceTitle = null,
                    botName = null,
                    productContext = null,
                    rules = null,
                    runtimeInstruction = runtimeInstruction
                ).getOrThrow().replyText
            }
        },
        audioGateway = object : RuntimeInstructionAudioGateway {
            // Copies the request's config, device, session, voice and tuning values into audio
            // preparation, together with the instruction id and version. The provider is fixed to
            // "mock".
            override suspend fun prepare(
                replyText: String,
                instruction: RuntimeInstruction,
                request: RuntimeInstructionExecutionCoordinator.Request,
                requestToken: String,
                replyRequestId: String
            ): SessionGeneratedAudio? = sessionCoordinator.prepareFromReplyText(
                replyText = replyText,
                replyRequestId = replyRequestId,
                instructionId = instruction.instructionId,
                instructionVersion = instruction.instructionVersion,
                requestToken = requestToken,
                configId = request.configId,
                deviceId = request.deviceId,
                liveSessionId = request.liveSessionId,
                voiceId = request.voiceId,
                speed = request.speed,
                volume = request.volume,
                pitch = request.pitch,
                provider = "mock",
                baseUrl = request.baseUrl,
                token = request.token
            )
        },
        bridge = object : RuntimeInstructionBridge {
            // The bridge is always called with source type RUNTIME_INSTRUCTION. A Staged result
            // whose task is null becomes Rejected with BRIDGE_REUSED_WITHOUT_TASK, so the
            // coordinator only sees Staged when both a playback record id and a task id exist. A
            // bridge rejection forwards its enum name as the reason.
            override fun enqueue(
                generatedAudioId: String,
                liveSessionId: String,
                configId: String,
                deviceId: String,
                claimToken: String
            ): RuntimeInstructionBridge.Result = when (
                val result = bridge.enqueueReady(
                    generatedAudioId = generatedAudioId,
                    expectedLiveSessionId = liveSessionId,
                    expectedConfigId = configId,
                    expectedDeviceId = deviceId,
                    sourceType = GeneratedAudioPlaybackSourceType.RUNTIME_INSTRUCTION,
                    claimToken = claimToken
                )
            ) {
                is SessionGeneratedAudioPlaybackBridge.Result.Staged -> result.task?.let { task ->
                    RuntimeInstructionBridge.Result.Staged(
                        playbackRecordId = result.playbackRecord.playbackRecordId,
                        playbackTaskId = task.taskId
                    )
                } ?: RuntimeInstructionBridge.Result.Rejected("BRIDGE_REUSED_WITHOUT_TASK")
                is SessionGeneratedAudioPlaybackBridge.Result.Rejected -> RuntimeInstructionBridge.Result.Rejected(result.reason.name)
            }
        }
    )

    /**
     * Kotlin runs property initializers and init blocks in textual order, so coordinator is
     * already built when this observer wraps it.
     */
    init {
        // Results reported by the playback scheduler are relayed to the coordinator through this
        // adapter.
        playbackRuntime.scheduler.addObserver(RuntimeInstructionPlaybackResultAdapter(coordinator))
    }

    /**
     * Registering replaces any runtime already stored in the registry under that session id.
     */
    fun register(liveSessionId: String) = RuntimeInstructionExecutionRuntimeRegistry.register(liveSessionId, this)

    /**
     * Coordinator work for the session is cancelled first, and only then is its playback stopped.
     */
    fun stopSession(liveSessionId: String) {
        coordinator.cancelSession(liveSessionId)
        playbackRuntime.stopSession(liveSessionId)
    }

    fun recover(liveSessionId: String) {
        // Only the coordinator is asked to recover; the playback runtime is not called here.
        coordinator.recover(liveSessionId)
    }
}
