/*
 * Saves an imported director configuration into local storage. The validated JSON is merged into
 * the config's current TTS modules through applyPulledScripts, and the result is saved. If the
 * parsed JSON has a role description, the trimmed value replaces the catalog record's when they
 * differ. Then a feedback message is shown and the import dialog is closed.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.domain.model.DirectorConfig
import kotlinx.coroutines.flow.first
import org.json.JSONObject

internal suspend fun applyDirectorImport(
    directorTtsModuleStore: DirectorTtsModuleStore,
    config: DirectorConfig,
    validated: JSONObject,
    parsed: JSONObject,
    currentCatalogRecord: DirectorConfigRecord?,
    catalogStore: DirectorConfigCatalogStore,
    directorSyncFeedback: MutableState<String>,
    showImportDialog: MutableState<Boolean>,
) {
    // Takes only the first value from the modules flow, so the merge works on a snapshot taken at
    // import time.
    val currentModules = directorTtsModuleStore.modulesFlow(config.id).first()
    val updatedModules = applyPulledScripts(currentModules, validated)
    // Only the scripts are applied; fixed audio is regenerated separately.
    directorTtsModuleStore.saveModules(config.id, updatedModules)

    if (parsed.has("roleDescription")) {
        val trimmed = parsed.optString("roleDescription").trim()
        // With no catalog record the role description is dropped. An equal value skips the upsert,
        // so reimporting the same text writes nothing.
        currentCatalogRecord?.let { rec ->
            if (trimmed != rec.config.roleDescription) {
                catalogStore.upsert(rec.copy(config = rec.config.copy(roleDescription = trimmed)))
            }
        }
    }
    directorSyncFeedback.value = "已导入话术；文字变化的固定音频请点「一键生成音频」重新生成。"
    showImportDialog.value = false
}
