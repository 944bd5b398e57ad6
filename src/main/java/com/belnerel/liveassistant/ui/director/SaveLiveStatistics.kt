/*
 * Saves live-room statistics settings. It upserts the updated config into the selected catalog
 * record, sends the current module list with the config to the backend callback, and then shows a
 * toast.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.State

import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig

private suspend fun saveLiveStatistics(
    currentCatalogRecord: DirectorConfigRecord?,
    updatedConfig: DirectorConfig,
    context: Context,
    catalogStore: DirectorConfigCatalogStore,
    syncDirectorDocumentToBackend: (List<DirectorTtsModuleConfig>, DirectorConfig) -> Unit,
    directorModules: State<List<DirectorTtsModuleConfig>>
) {
    // This step is skipped when there is no catalog record. The sync and the toast still happen.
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
    // The backend gets updatedConfig itself, without the record's configId or the refreshed
    // updatedAt.
    syncDirectorDocumentToBackend(directorModules.value, updatedConfig)
    Toast.makeText(context, "直播间统计已保存", Toast.LENGTH_SHORT).show()
}
