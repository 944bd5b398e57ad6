/*
 * Saves one edited TTS module. It stores the module under the current config id, then swaps it
 * into the in-memory module list and sends that list to the backend callback.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.State

import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig

private suspend fun saveDirectorModule(
    currentDirectorConfig: DirectorConfig?,
    syncDirectorDocumentToBackend: (List<DirectorTtsModuleConfig>, DirectorConfig?) -> Unit,
    directorTtsModuleStore: DirectorTtsModuleStore,
    updated: DirectorTtsModuleConfig,
    directorModules: State<List<DirectorTtsModuleConfig>>
) {
    // A null config or a blank id skips the store write, but the backend sync below still runs.
    currentDirectorConfig?.id?.takeIf { it.isNotBlank() }?.let { configId ->
        directorTtsModuleStore.upsertModule(configId, updated)
    }
    // The match is by moduleKey. An unknown key leaves the list unchanged, so the module is not
    // added.
    val updatedModules =
        directorModules.value.map { module ->
            if (module.moduleKey == updated.moduleKey) updated else module
        }
    syncDirectorDocumentToBackend(updatedModules, currentDirectorConfig)
}
