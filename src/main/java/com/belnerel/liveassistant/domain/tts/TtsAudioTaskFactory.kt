/*
 * Turns the six text lists of a DirectorConfig into a flat list of TTS tasks in the WAITING state,
 * one for each non-blank line. buildTasks fixes the module order and passes one shared mutable
 * list and one timestamp to addModuleTasks for each module. addModuleTasks appends that module's
 * tasks in text order and copies the voice settings from ApiModeSettings onto each task.
 */
package com.belnerel.liveassistant.domain.tts

import com.belnerel.liveassistant.domain.model.ApiModeSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.model.TtsAudioTask

object TtsAudioTaskFactory {
    fun buildTasks(
        config: DirectorConfig,
        apiModeSettings: ApiModeSettings = ApiModeSettings(),
        now: Long = System.currentTimeMillis(),
    ): List<TtsAudioTask> {
        // Modules are appended in the order of the calls below, so all cold_scene tasks come first
        // and all stats tasks come last.
        val tasks = mutableListOf<TtsAudioTask>()
        addModuleTasks(tasks, config, "cold_scene", "冷场话术", config.coldSceneTexts, apiModeSettings, now)
        addModuleTasks(tasks, config, "closing", "促单 / 行动提醒话术", config.closingTexts, apiModeSettings, now)
        addModuleTasks(tasks, config, "welcome", "欢迎话术", config.welcomeTexts, apiModeSettings, now)
        addModuleTasks(tasks, config, "like", "点赞话术", config.likeTexts, apiModeSettings, now)
        addModuleTasks(tasks, config, "follow", "关注话术", config.followTexts, apiModeSettings, now)
        addModuleTasks(tasks, config, "stats", "数据播报话术", config.statsTexts, apiModeSettings, now)
        return tasks
    }

    private fun addModuleTasks(
        tasks: MutableList<TtsAudioTask>,
        config: DirectorConfig,
        moduleKey: String,
        moduleTitle: String,
        texts: List<String>,
        apiModeSettings: ApiModeSettings,
        now: Long,
    ) {
        // Numbering is taken after the filter, so it has no gaps: ["a", "  ", "b"] gives items 1
        // and 2.
        texts.map { it.trim() }
            .filter { it.isNotBlank() }
            .forEachIndexed { index, text ->
                val itemIndex = index + 1
                // For example, "like" with item 7 and a blank format gives "like_007.mp3". Numbers
                // above 999 are not cut, so item 1000 gives "like_1000.mp3".
                val filename = "${moduleKey}_${itemIndex.toString().padStart(3, '0')}.${apiModeSettings.ttsFormat.ifBlank { "mp3" }}"
                // The id combines config id, module key and item number, so tasks differ across
                // modules of the same config.
                tasks += TtsAudioTask(
                    id = "${config.id}_${moduleKey}_$itemIndex",
                    configId = config.id,
                    configName = config.configName,
                    moduleKey = moduleKey,
                    moduleTitle = moduleTitle,
                    itemIndex = itemIndex,
                    text = text,
                    fileName = filename,
                    apiMode = apiModeSettings.mode,
                    ttsProvider = apiModeSettings.ttsProviderForTask,
                    voiceId = apiModeSettings.voiceIdForTask,
                    voiceName = apiModeSettings.voiceNameForTask,
                    speed = apiModeSettings.ttsSpeed,
                    volume = apiModeSettings.ttsVolume,
                    pitch = apiModeSettings.ttsPitch,
                    audioFormat = apiModeSettings.ttsFormat,
                    sampleRate = apiModeSettings.ttsSampleRate,
                    status = TtsAudioStatus.WAITING,
                    createdAt = now,
                    updatedAt = now,
                )
            }
    }
}
