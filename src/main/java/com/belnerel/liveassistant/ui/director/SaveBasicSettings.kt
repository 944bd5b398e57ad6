/*
 * Saves director settings and confirms each save with a short toast. The public version runs in
 * order: it rewrites the selected catalog record if there is one, saves the basic settings, and
 * then sends the current module list and the updated config to the backend callback. The private
 * overload only saves the settings and shows its own toast.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.State

import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig

internal suspend fun saveBasicSettings(
    currentCatalogRecord: DirectorConfigRecord?,
    directorBasicSettingsStore: DirectorBasicSettingsStore,
    updatedBasicSettings: DirectorBasicSettings,
    syncDirectorDocumentToBackend: (List<DirectorTtsModuleConfig>, DirectorConfig) -> Unit,
    updatedConfig: DirectorConfig,
    context: Context,
    catalogStore: DirectorConfigCatalogStore,
    directorModules: State<List<DirectorTtsModuleConfig>>
) {
    // When there is no catalog record, this step is skipped. Otherwise the stored config takes the
    // record's own configId as its id and gets a fresh updatedAt timestamp.
    currentCatalogRecord?.let { record ->
        catalogStore.upsert(
            record.copy(
                config = updatedConfig.copy(
                    id = record.configId,
                    updatedAt = System.currentTimeMillis()
                )
            )
        )
    }
    directorBasicSettingsStore.saveSettings(updatedBasicSettings)
    // The backend receives updatedConfig as passed in, not the copy carrying the record id and new
    // timestamp.
    syncDirectorDocumentToBackend(directorModules.value, updatedConfig)
    Toast.makeText(context, "基础设置已保存", Toast.LENGTH_SHORT).show()
}

private suspend fun saveBasicSettings(
    settingsStore: DirectorBasicSettingsStore,
    settings: DirectorBasicSettings,
    context: Context,
) {
    settingsStore.saveSettings(settings)
    Toast.makeText(context, "屏蔽与忽略规则已保存", Toast.LENGTH_SHORT).show()
}
