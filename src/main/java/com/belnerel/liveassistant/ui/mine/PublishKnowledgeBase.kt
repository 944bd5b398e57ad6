/*
 * Publishes a knowledge base only when firstUnspeakableEntry finds no offending entry among its
 * entries. Otherwise it shows a long toast naming that entry and stops.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.widget.Toast
import com.belnerel.liveassistant.data.local.KnowledgeBaseStore
import com.belnerel.liveassistant.domain.model.KnowledgeBase

internal suspend fun publishKnowledgeBase(
    knowledgeBase: KnowledgeBase,
    context: Context,
    knowledgeBaseStore: KnowledgeBaseStore
) {
    val unspeakableEntry = firstUnspeakableEntry(knowledgeBase.entries)
    if (unspeakableEntry != null) {
        // The entry title is cut to its first 12 characters so the toast stays short.
        Toast.makeText(
            context,
            "条目「${unspeakableEntry.title.take(12)}」含违规承诺/引导词，已拒绝发布（请先修改）",
            Toast.LENGTH_LONG
        ).show()
        return
    }
    knowledgeBaseStore.publishKnowledgeBase(knowledgeBase.id)
    Toast.makeText(context, "知识库已发布", Toast.LENGTH_SHORT).show()
}
