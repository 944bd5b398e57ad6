/*
 * Defines an immutable playback task that carries display text, an optional local audio path and
 * queueing rules: priority, interrupt and resume policy, dedupe key and expiry. The companion
 * factories build cold-scene, QA-test and formal-asset tasks. Each factory sets its own interrupt
 * policy and dedupe-key format.
 */
package com.belnerel.liveassistant.domain.model

import java.util.UUID

data class UnifiedPlaybackTask(
    val taskId: String = UUID.randomUUID().toString(),
    val taskType: UnifiedTaskType,
    val priority: UnifiedPriority = UnifiedPriority.forType(taskType),
    val source: String = "qa_test",
    val configId: String = "",
    val speechItemId: String = "",
    val audioAssetId: String = "",
    val localFilePath: String = "",
    val displayText: String = "",
    val userId: String = "",
    val userName: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val expiresAt: Long = Long.MAX_VALUE,
    val interruptPolicy: UnifiedInterrupt = UnifiedInterrupt.QUEUE_ONLY,
    val resumePolicy: UnifiedDiscard = UnifiedDiscard.DISCARD,
    val dedupeKey: String = "",
    // ── 运行态字段 ──
    val liveSessionId: String = "",
    val deviceId: String = "",
    val generatedAudioId: String = "",
    val replyRequestId: String = "",
    val instructionId: String = "",
    val instructionVersion: Long = 0L,
    val claimToken: String = "",
    val requestToken: String = "",
    val sourceType: String = "",
    val contentHash: String = "",
    val fileSizeBytes: Long = 0L,
    val playbackIdempotencyKey: String = "",
    val interruptible: Boolean = true,
) {
    /**
     * Recomputed against the clock on every read, so a task can become expired while queued; with
     * the default expiresAt of Long.MAX_VALUE it is never true.
     */
    val expired: Boolean get() = System.currentTimeMillis() >= expiresAt
    val priorityLevel: Int get() = priority.level
    /**
     * Only checks that a path is set, not that the file exists.
     */
    val hasAudio: Boolean get() = localFilePath.isNotBlank()

    companion object {
        /** 冷场素材任务构造辅助（走 LOWER_PRIORITY） */
        fun coldScene(text: String, localPath: String, configId: String = "", speechItemId: String = ""): UnifiedPlaybackTask {
            // The key uses only the first 40 characters of the text, so two texts that share their
            // first 40 characters produce the same key.
            return UnifiedPlaybackTask(
                taskType = UnifiedTaskType.COLD_SCENE,
                displayText = text,
                localFilePath = localPath,
                configId = configId,
                speechItemId = speechItemId,
                interruptPolicy = UnifiedInterrupt.LOWER_PRIORITY,
                dedupeKey = "cold_${text.take(40)}",
            )
        }

        // No localFilePath is set, so hasAudio is false and source keeps "qa_test". The type name
        // in the key stops identical text under different types from colliding.
        fun qaTest(text: String, type: UnifiedTaskType): UnifiedPlaybackTask {
            return UnifiedPlaybackTask(
                taskType = type,
                displayText = text,
                interruptPolicy = if (type == UnifiedTaskType.COLD_SCENE) UnifiedInterrupt.LOWER_PRIORITY else UnifiedInterrupt.QUEUE_ONLY,
                dedupeKey = "qa_${type.name}_${text.take(40)}",
            )
        }

        /** 构造正式素材播放任务 */
        fun buildFromAsset(
            configId: String,
            localPath: String,
            speechId: String,
            assetId: String,
            text: String,
            type: UnifiedTaskType,
        ): UnifiedPlaybackTask {
            // The key is config id plus speech id, so the same speech item under one config
            // dedupes whatever its text.
            return UnifiedPlaybackTask(
                taskType = type,
                source = "formal_asset",
                configId = configId,
                speechItemId = speechId,
                audioAssetId = assetId,
                localFilePath = localPath,
                displayText = text,
                interruptPolicy = if (type == UnifiedTaskType.COLD_SCENE) UnifiedInterrupt.LOWER_PRIORITY else UnifiedInterrupt.QUEUE_ONLY,
                dedupeKey = "${configId}|${speechId}",
            )
        }
    }
}
