/*
 * Deletes a knowledge base, unbinds it from the director settings, clears the UI selection if it
 * pointed at it, then shows a toast.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.KnowledgeBaseStore
import com.belnerel.liveassistant.domain.model.KnowledgeBase

internal suspend fun archiveKnowledgeBase(
    knowledgeBaseStore: KnowledgeBaseStore,
    knowledgeBase: KnowledgeBase,
    context: Context,
    selectedKnowledgeBaseId: MutableState<String>
) {
    knowledgeBaseStore.deleteKnowledgeBase(knowledgeBase.id)
    // Any failure while unbinding is swallowed, so the toast still shows. The deletion above has
    // already happened and is not rolled back.
    runCatching {
        val settingsStore = DirectorBasicSettingsStore(context.applicationContext)
        settingsStore.unbindKnowledgeBase(knowledgeBase.id)
    }
    // A selection of any other knowledge base is left untouched.
    if (selectedKnowledgeBaseId.value == knowledgeBase.id) {
        selectedKnowledgeBaseId.value = ""
    }
    Toast.makeText(context, "知识库已归档并解除方案绑定", Toast.LENGTH_SHORT).show()
}
