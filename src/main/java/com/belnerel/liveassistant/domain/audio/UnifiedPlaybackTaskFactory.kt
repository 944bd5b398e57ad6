/*
 * Builds playback tasks from prepared audio assets and checks a task just before playback.
 * validate returns null when the task may play; otherwise it returns the first failing check as a
 * TaskValidationError.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.UnifiedInterrupt
import com.belnerel.liveassistant.domain.model.UnifiedPlaybackTask
import com.belnerel.liveassistant.domain.model.UnifiedTaskType
import java.io.File

object UnifiedPlaybackTaskFactory {
    fun buildFromAsset(
        configId: String,
        assetLocalPath: String,
        speechItemId: String,
        audioAssetId: String,
        displayText: String,
        taskType: UnifiedTaskType,
        interruptible: Boolean = true,
    ): UnifiedPlaybackTask {
        // COLD_SCENE tasks get LOWER_PRIORITY interruption; every other type only queues.
        val interrupt = when (taskType) {
            UnifiedTaskType.COLD_SCENE -> UnifiedInterrupt.LOWER_PRIORITY
            else -> UnifiedInterrupt.QUEUE_ONLY
        }
        // Source is fixed to formal_cold_scene for every type. The dedupe key joins configId and
        // speechItemId with a bar, e.g. cfg1 and item7 give cfg1|item7.
        return UnifiedPlaybackTask(
            taskType = taskType,
            source = "formal_cold_scene",
            configId = configId,
            speechItemId = speechItemId,
            audioAssetId = audioAssetId,
            localFilePath = assetLocalPath,
            displayText = displayText,
            interruptPolicy = interrupt,
            dedupeKey = "$configId|$speechItemId",
            interruptible = interruptible,
        )
    }

    /** 播放前校验任务：导播配置处于ACTIVE、configId一致、本地文件存在且非空、不是.part暂存文件、任务未过期。 */
    fun validate(
        task: UnifiedPlaybackTask,
        manifestConfigId: String,
        lifecycleIsActive: Boolean,
        audioFile: File? = null,
    ): TaskValidationError? {
        if (!lifecycleIsActive) return TaskValidationError(task, "当前导播配置不是ACTIVE状态")
        if (task.localFilePath.isBlank()) return TaskValidationError(task, "任务没有可播放的本地音频文件路径")
        if (task.configId != manifestConfigId) return TaskValidationError(task, "任务configId与Manifest configId不一致")
        // A file passed in by the caller replaces the path for the file checks, while the messages
        // still quote task.localFilePath.
        val file = audioFile ?: File(task.localFilePath)
        // Messages keep only the last 40 characters of the path.
        if (!file.exists()) return TaskValidationError(task, "本地音频文件不存在: ${task.localFilePath.takeLast(40)}")
        if (file.length() <= 0) return TaskValidationError(task, "本地音频文件为空: ${task.localFilePath.takeLast(40)}")
        if (file.name.endsWith(".part")) return TaskValidationError(task, "音频文件仍为.part暂存文件")
        // Expiry is checked last, so an expired task whose file is also missing reports the
        // missing file.
        if (task.expired) return TaskValidationError(task, "任务已过期")
        return null
    }
}
