/*
 * Checks the updated entries with firstUnspeakableEntry before writing; a hit aborts with a long
 * toast, otherwise the store saves the whole base and a short toast confirms.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.widget.Toast
import com.belnerel.liveassistant.data.local.KnowledgeBaseStore
import com.belnerel.liveassistant.domain.model.KnowledgeBase

/**
 * 保存知识库的业务动作。
 *
 * 保存前调用 [firstUnspeakableEntry] 做禁用内容校验：命中则整体拒绝保存，
 * 并 Toast 提示找出的条目标题。
 */
internal class SaveKnowledgeBaseAction(
    private val updated: KnowledgeBase,
    private val context: Context,
    private val knowledgeBaseStore: KnowledgeBaseStore
) {
    suspend operator fun invoke() {
        // 保存前校验：命中违规承诺/引导词则拒绝整体保存，并提示命中条目供用户修改。
        val violator = firstUnspeakableEntry(updated.entries)
        if (violator != null) {
            // take(12) shows at most the first 12 characters of the title; shorter titles appear
            // whole.
            Toast.makeText(
                context,
                "条目「${violator.title.take(12)}」含违规承诺/引导词，已拒绝保存（请先修改）",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        knowledgeBaseStore.saveKnowledgeBase(updated)
        Toast.makeText(context, "知识条目已保存", Toast.LENGTH_SHORT).show()
    }
}
