/*
 * Asks firstUnspeakableEntry for an offending entry among the selected knowledge base's entries.
 * It publishes by id only if none is returned, and shows a toast either way.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.widget.Toast
import com.belnerel.liveassistant.data.local.KnowledgeBaseStore
import com.belnerel.liveassistant.domain.model.KnowledgeBase

internal suspend fun publishSelectedKnowledgeBase(
    selectedKnowledgeBase: KnowledgeBase,
    context: Context,
    knowledgeBaseStore: KnowledgeBaseStore
) {
    val unspeakableEntry = firstUnspeakableEntry(selectedKnowledgeBase.entries)
    if (unspeakableEntry != null) {
        Toast.makeText(
            context,
            "条目「${unspeakableEntry.title.take(12)}」含违规承诺/引导词，已拒绝发布（请先修改）",
            Toast.LENGTH_LONG
        ).show()
        // Returning here never touches the store, so a rejected knowledge base stays unpublished.
        return
    }
    knowledgeBaseStore.publishKnowledgeBase(selectedKnowledgeBase.id)
    Toast.makeText(context, "知识库已发布", Toast.LENGTH_SHORT).show()
}
