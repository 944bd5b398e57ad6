/*
 * Turns reply tasks into waiting TTS audio tasks and returns them with updated copies of the reply
 * tasks that now point at an audio task. Each reply task's text comes from directTtsText, or from
 * finalModelText when that is blank, and must pass SpokenTextSafetyGuard before any audio task is
 * built. Reply tasks that are blank or unsafe are only counted as skipped and are left out of
 * updatedReplyTasks. The inputs are not modified, so the caller has to store both returned lists.
 */
package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.model.ApiModeSettings
import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.model.TtsAudioTask

object LiveCommentReplyTtsBridge {

    fun buildAudioTasks(
        replyTasks: List<LiveCommentReplyTask>,
        configName: String,
        apiModeSettings: ApiModeSettings,
        existingAudioTaskIds: Set<String>,
        now: Long = System.currentTimeMillis()
    ): LiveCommentReplyTtsBridgeResult {
        val newAudioTasks = mutableListOf<TtsAudioTask>()
        val updatedReplyTasks = mutableListOf<LiveCommentReplyTask>()
        var skippedCount = 0

        // The index counts every reply task, skipped ones included, so itemIndex can have gaps: if
        // task 0 is blank, the first audio task gets itemIndex 1.
        replyTasks.forEachIndexed { index, replyTask ->
            val text = replyTask.directTtsText.trim().ifBlank { replyTask.finalModelText.trim() }
            if (text.isBlank()) {
                skippedCount += 1
                return@forEachIndexed
            }

            val guard = SpokenTextSafetyGuard.inspectTtsText(text, replyTask.customTerms)
            if (!guard.safe) {
                skippedCount += 1
                return@forEachIndexed
            }

            // A stored id is reused. The default id is built only from configId and id, so the
            // same reply task always maps to the same audio task id across calls.
            val audioTaskId = replyTask.ttsAudioTaskId.ifBlank {
                "live_comment_reply_${replyTask.configId}_${replyTask.id}"
            }

            // This check stops duplicates on a repeated run. The reply task still records the id
            // and is counted as skipped, not created.
            if (audioTaskId in existingAudioTaskIds) {
                skippedCount += 1
                updatedReplyTasks += replyTask.copy(
                    ttsAudioTaskId = audioTaskId,
                    reason = "TTS音频任务已存在，等待音频中心生成",
                    updatedAt = now
                )
                return@forEachIndexed
            }

            // A blank format becomes "mp3" and a leading dot is dropped, so ".wav" gives "wav" and
            // fileName gets a single dot.
            val format = apiModeSettings.ttsFormat.ifBlank { "mp3" }.removePrefix(".")
            // The task starts WAITING with an empty filePath. LiveCommentReplyTtsSync later looks
            // it up by this id.
            newAudioTasks += TtsAudioTask(
                id = audioTaskId,
                configId = replyTask.configId,
                configName = configName.ifBlank { "弹幕动态回复" },
                moduleKey = "live_comment_reply",
                moduleTitle = "弹幕动态回复",
                itemIndex = index,
                text = text,
                fileName = "live_comment_reply_${replyTask.id}.$format",
                filePath = "",
                apiMode = apiModeSettings.mode,
                ttsProvider = apiModeSettings.ttsProviderForTask,
                voiceId = apiModeSettings.voiceIdForTask,
                voiceName = apiModeSettings.voiceNameForTask,
                speed = apiModeSettings.ttsSpeed,
                volume = apiModeSettings.ttsVolume,
                pitch = apiModeSettings.ttsPitch,
                audioFormat = format,
                sampleRate = apiModeSettings.ttsSampleRate,
                status = TtsAudioStatus.WAITING,
                errorMessage = "",
                createdAt = now,
                updatedAt = now
            )

            updatedReplyTasks += replyTask.copy(
                ttsAudioTaskId = audioTaskId,
                reason = "已创建TTS音频任务，等待音频中心生成",
                updatedAt = now
            )
        }

        return LiveCommentReplyTtsBridgeResult(
            newAudioTasks = newAudioTasks,
            updatedReplyTasks = updatedReplyTasks,
            skippedCount = skippedCount
        )
    }
}
