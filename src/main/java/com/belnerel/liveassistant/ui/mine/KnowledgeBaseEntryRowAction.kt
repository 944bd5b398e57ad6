package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.domain.model.KnowledgeBaseEntry

/**
 * Captures the row's state so a click needs no arguments; all values pass unchanged to onRowClick.
 */
class KnowledgeBaseEntryRowAction(private val onUpdate: Function1<*, *>, private val entry: KnowledgeBaseEntry, private val editingEntryId: MutableState<*>, private val editTitle: MutableState<*>, private val editContent: MutableState<*>, private val editTags: MutableState<*>) : Function0<Unit> {
    override fun invoke() = KnowledgeBaseEntryRow1.onRowClick(onUpdate, entry, editingEntryId, editTitle, editContent, editTags)
}
