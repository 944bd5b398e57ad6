/*
 * Restores the selected knowledge base to a stored revision by its id and version, then shows a
 * toast saying it became a new draft.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.widget.Toast
import com.belnerel.liveassistant.data.local.KnowledgeBaseStore
import com.belnerel.liveassistant.domain.model.KnowledgeBase

internal class RestoreRevisionAction(
    private val store: KnowledgeBaseStore,
    private val selectedKnowledgeBase: KnowledgeBase,
    private val version: Int,
    private val context: Context
) {
    suspend operator fun invoke() {
        store.restoreRevision(selectedKnowledgeBase.id, version)
        // Shown only after restoreRevision returns; if it throws, no toast appears.
        Toast.makeText(context, "历史版本已恢复为新草稿", Toast.LENGTH_SHORT).show()
    }
}
