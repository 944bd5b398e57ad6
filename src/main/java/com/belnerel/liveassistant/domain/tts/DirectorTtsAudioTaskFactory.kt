/*
 * Builds the audio-generation tasks for one director config, one per enabled module item that has
 * fixed text to synthesize. taskTextForItem and existingAudioPathForItem choose, by item mode,
 * which text to speak and which stored path to reuse. fileNameForItem derives the output file
 * name. Voice, speed, format and the other synthesis settings are copied from one ApiModeSettings
 * into every task.
 */
package com.belnerel.liveassistant.domain.tts

import com.belnerel.liveassistant.domain.model.ApiModeSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.model.TtsAudioTask

object DirectorTtsAudioTaskFactory {
    fun buildFixedAudioTasks(
        configId: String,
        configName: String,
        modules: List<DirectorTtsModuleConfig>,
        apiModeSettings: ApiModeSettings,
        now: Long = System.currentTimeMillis()
    ): List<TtsAudioTask> {
        return modules.flatMap { module ->
            module.items
                .filter { it.enabled }
                .mapIndexed { index, item ->
                    val text = taskTextForItem(item)
                    // FULL_TTS items always give blank text, so they never produce a task.
                    if (text.isBlank()) {
                        null
                    } else {
                        val fileName = fileNameForItem(
                            moduleKey = module.moduleKey,
                            itemId = item.id,
                            index = index,
                            format = apiModeSettings.ttsFormat
                        )
                        val existingPath = existingAudioPathForItem(item)
                        TtsAudioTask(
                            id = "${configId}_${module.moduleKey}_${item.id.ifBlank { "${module.moduleKey}_${index + 1}" }}",
                            configId = configId,
                            configName = configName,
                            itemId = item.id,
                            moduleKey = module.moduleKey,
                            moduleTitle = module.moduleTitle,
                            itemIndex = index,
                            text = text,
                            fileName = fileName,
                            filePath = existingPath,
                            apiMode = apiModeSettings.mode,
                            ttsProvider = apiModeSettings.ttsProviderForTask,
                            voiceId = apiModeSettings.voiceIdForTask,
                            voiceName = apiModeSettings.voiceNameForTask,
                            speed = apiModeSettings.ttsSpeed,
                            volume = apiModeSettings.ttsVolume,
                            pitch = apiModeSettings.ttsPitch,
                            audioFormat = apiModeSettings.ttsFormat,
                            sampleRate = apiModeSettings.ttsSampleRate,
                            status = if (existingPath.isBlank()) TtsAudioStatus.WAITING else TtsAudioStatus.SUCCESS,
                            errorMessage = "",
                            createdAt = now,
                            updatedAt = now
                        )
                    }
                }
                .filterNotNull()
        }.distinctBy { it.id }
    }

    fun taskTextForItem(item: DirectorTtsModuleItem): String {
        return when (item.mode) {
            DirectorTtsItemMode.FIXED_AUDIO -> item.text
            // Only the fixed part of a spliced item is taken here; its dynamic text is left out.
            DirectorTtsItemMode.DYNAMIC_SPLICE -> item.fixedText
            DirectorTtsItemMode.KEYWORD_AUDIO -> item.replyText
            DirectorTtsItemMode.FULL_TTS -> ""
        }.trim()
    }

    fun existingAudioPathForItem(item: DirectorTtsModuleItem): String {
        return when (item.mode) {
            DirectorTtsItemMode.FIXED_AUDIO -> item.audioPath
            DirectorTtsItemMode.DYNAMIC_SPLICE -> item.fixedAudioPath
            DirectorTtsItemMode.KEYWORD_AUDIO -> item.audioPath
            DirectorTtsItemMode.FULL_TTS -> ""
        }.trim()
    }

    private fun fileNameForItem(
        moduleKey: String,
        itemId: String,
        index: Int,
        format: String
    ): String {
        // A blank format becomes "mp3" and a leading dot is dropped, so ".wav" and "wav" both give
        // "wav".
        val safeFormat = format.ifBlank { "mp3" }.removePrefix(".")
        // Every character other than a letter, digit, underscore or hyphen becomes "_". For
        // example, module "like" with id "a.b c" gives "like_a_b_c.mp3". The module key itself is
        // not cleaned.
        val safeId = itemId.ifBlank { "${moduleKey}_${index + 1}" }
            .replace(Regex("[^A-Za-z0-9_\\-]"), "_")
        return "${moduleKey}_$safeId.$safeFormat"
    }
}
