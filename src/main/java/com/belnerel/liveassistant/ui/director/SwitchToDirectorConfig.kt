/*
 * Makes a history entry the current director config, rebuilds its TTS modules and fixed audio
 * tasks, then confirms with a toast and calls the navigation callback. Each step waits for the
 * previous suspending store write.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.belnerel.liveassistant.data.local.DirectorConfigStore
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.GeneratedConfigHistoryItem
import com.belnerel.liveassistant.data.local.TtsAudioTaskStore
import com.belnerel.liveassistant.domain.model.ApiModeSettings
import com.belnerel.liveassistant.domain.tts.DirectorTtsAudioTaskFactory
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleDefaults

suspend fun switchToDirectorConfig(
    item: GeneratedConfigHistoryItem,
    configStore: DirectorConfigStore,
    ttsModuleStore: DirectorTtsModuleStore,
    ttsAudioTaskStore: TtsAudioTaskStore,
    context: Context,
    onOpenDirectorConfigCenter: () -> Unit,
    apiModeSettings: State<ApiModeSettings>,
) {
    val config = buildDirectorConfigFromHistoryItem(item)
    // A null result means the entry could not be turned into a config; returning here leaves every
    // store unchanged.
    if (config == null) {
        Toast.makeText(context, "配置解析失败", Toast.LENGTH_SHORT).show()
        return
    }

    configStore.saveCurrentConfig(config)

    val modules = DirectorTtsModuleDefaults.buildDefaultModules(config)
    ttsModuleStore.saveModules(
        configId = config.id,
        modules = modules
    )

    // Tasks are built from the same modules just saved, using the API mode settings as read at
    // this point.
    val tasks = DirectorTtsAudioTaskFactory.buildFixedAudioTasks(
        configId = config.id,
        configName = config.configName,
        modules = modules,
        apiModeSettings = apiModeSettings.value
    )

    ttsAudioTaskStore.saveTasks(tasks)

    Toast.makeText(context, "已切换为当前配置", Toast.LENGTH_SHORT).show()
    // Navigation happens only after all three stores have been written.
    onOpenDirectorConfigCenter()
}
