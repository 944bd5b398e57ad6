/*
 * Builds the next module list from the current State value and the edited config, stores it under
 * targetConfigId, then shows a short toast.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig

private suspend fun saveKeywordRules(
    updated: DirectorTtsModuleConfig,
    moduleStore: DirectorTtsModuleStore,
    targetConfigId: String,
    context: Context,
    modulesState: State<List<DirectorTtsModuleConfig>>,
) {
    // Replace the module with the same key, or append it when none exists yet.
    val keywordExists = modulesState.value.any { existing ->
        existing.moduleKey == updated.moduleKey
    }
    val nextModules = if (keywordExists) {
        // map keeps the list order, so the replaced module stays in place. Every module with a
        // matching key is replaced.
        modulesState.value.map { existing ->
            if (existing.moduleKey == updated.moduleKey) {
                updated
            } else {
                existing
            }
        }
    } else {
        modulesState.value + updated
    }
    // The toast follows this call, so it shows only if saving returns without throwing.
    // modulesState itself is not changed here.
    moduleStore.saveModules(targetConfigId, nextModules)
    Toast.makeText(context, "关键词规则已保存", Toast.LENGTH_SHORT).show()
}
