/*
 * Saves a knowledge base and selects it in the UI. It then tries to bind it to the current
 * director config and reports in a toast whether the binding happened.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.KnowledgeBaseStore
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.KnowledgeBase
import kotlinx.coroutines.flow.first

internal suspend fun saveAndBindKnowledgeBase(
    knowledgeBaseStore: KnowledgeBaseStore,
    knowledgeBase: KnowledgeBase,
    context: Context,
    selectedKnowledgeBaseId: MutableState<String>
) {
    knowledgeBaseStore.saveKnowledgeBase(knowledgeBase)
    selectedKnowledgeBaseId.value = knowledgeBase.id
    // Any exception inside the block becomes false through getOrDefault. The save and selection
    // above stay in place even when binding fails.
    val bound = runCatching {
        val catalogStore = DirectorConfigCatalogStore(context.applicationContext)
        val catalog = catalogStore.catalogFlow.first()
        val activeConfigId = catalog.currentConfigId.orEmpty()
        // With a null or blank current config id there is nothing to bind to, so the result is
        // false.
        if (activeConfigId.isBlank()) return@runCatching false
        val settingsStore = DirectorBasicSettingsStore(context.applicationContext)
        // Reuses the settings profile of the active config, or starts a new one holding only that
        // config id if none exists.
        val profile = settingsStore.settingsFlow.first().firstOrNull { it.configId == activeConfigId }
            ?: DirectorBasicSettings(configId = activeConfigId)
        settingsStore.saveSettings(profile.copy(boundKnowledgeBaseId = knowledgeBase.id, boundKnowledgeBaseName = knowledgeBase.name))
        true
    }.getOrDefault(false)
    if (bound) {
        Toast.makeText(context, "知识库已创建并绑定到当前方案", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "知识库已创建", Toast.LENGTH_SHORT).show()
    }
}
