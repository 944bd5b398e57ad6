/*
 * Adapts a row click into a Function0 that forwards the entry, the update callback and the
 * edit-state holders to KnowledgeBaseEntryRowClick.onRowClick.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.domain.model.KnowledgeBaseEntry

class KnowledgeBaseEntryRowAction(private val onUpdate: (KnowledgeBaseEntry) -> Unit, private val entry: KnowledgeBaseEntry, private val editingEntryId: MutableState<String>, private val editTitle: MutableState<String>, private val editContent: MutableState<String>, private val editTags: MutableState<String>) : Function0<Unit> {
    /**
     * Passes the holders rather than their values, so the handler can read and set them when
     * clicked.
     */
    override fun invoke() = KnowledgeBaseEntryRowClick.onRowClick(onUpdate, entry, editingEntryId, editTitle, editContent, editTags)
}
