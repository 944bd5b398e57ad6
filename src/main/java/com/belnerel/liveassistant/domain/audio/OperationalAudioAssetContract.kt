/*
 * Decides whether an already downloaded TTS audio task can be reused. It needs a SUCCESS task for
 * the same config whose file is a regular file of at least 32 bytes. The formal gate also requires
 * a matching voice and a module other than the test one.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.model.TtsAudioTask
import java.io.File

/**
 * 资产契约：定义已下载音频资产如何被判定可复用。
 * 标记为测试音频模块的任务不得满足正式音频门槛。
 */
object OperationalAudioAssetContract {
    const val PHASE3_TEST_MODULE = "phase3_test_audio"
    private const val MIN_AUDIO_BYTES = 32L

    fun isUsableDownloadedFile(filePath: String): Boolean {
        // The path is trimmed first, and a blank path returns false before any File is built.
        val file = filePath.trim().takeIf(String::isNotBlank)?.let(::File) ?: return false
        return file.isFile && file.length() >= MIN_AUDIO_BYTES
    }

    fun belongsToCurrentConfig(task: TtsAudioTask, configId: String): Boolean {
        return task.configId == configId &&
            task.status == com.belnerel.liveassistant.domain.model.TtsAudioStatus.SUCCESS &&
            isUsableDownloadedFile(task.filePath)
    }

    fun canSatisfyFormalAudioGate(
        task: TtsAudioTask,
        configId: String,
        voiceId: String
    ): Boolean {
        return belongsToCurrentConfig(task, configId) &&
            task.voiceId == voiceId &&
            task.moduleKey != PHASE3_TEST_MODULE
    }
}
