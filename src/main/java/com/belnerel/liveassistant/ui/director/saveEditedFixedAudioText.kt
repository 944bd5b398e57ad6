package com.belnerel.liveassistant.ui.director

import android.content.Context

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.ScriptEntryGenerationStatus

internal suspend fun saveEditedFixedAudioText(
    context: Context,
    configId: String,
    editItem: DirectorTtsModuleItem,
    editingText: MutableState<String>,
) {
    // Any failure from creating the store, reading entries or saving is rethrown to the caller.
    runCatching {
        val entryStore = ScriptEntryStore(context.applicationContext)
        val entries = entryStore.entriesFor(configId, "cold_scene")
        // When no cold_scene entry matches the item id, the function returns without saving
        // anything.
        val target = entries.firstOrNull { entry -> entry.entryId == editItem.id }
        // Edited text invalidates the existing audio, so the entry goes back to draft.
        val updated = target?.copy(
            textContent = editingText.value.trim(),
            localAudioPath = "",
            generationStatus = ScriptEntryGenerationStatus.DRAFT,
        ) ?: return
        entryStore.save(updated)
    }.getOrThrow()
}
