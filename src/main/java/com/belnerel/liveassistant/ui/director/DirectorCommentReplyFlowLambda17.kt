/*
 * Holds eight constructor values and, on a no-argument invoke, forwards them in order to
 * runCommentReplyFlowBasic, packaging that call as a () -> Unit.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.LiveCommentReplyLogStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.KnowledgeBase

import kotlinx.coroutines.CoroutineScope

class DirectorCommentReplyFlowLambda17(
    val comments: List<*>,
    val settings: DirectorBasicSettings,
    val base: KnowledgeBase,
    val scope: CoroutineScope,
    val statusMessage: MutableState<*>,
    val statusType: MutableState<*>,
    val logStore: LiveCommentReplyLogStore,
    val taskStore: LiveCommentReplyTaskStore
) : () -> Unit {
    /**
     * The return type is inferred from the callee and must be Unit to match () -> Unit;
     * statusMessage and statusType are interchangeable to the compiler, so their order goes
     * unchecked.
     */
    override fun invoke() = runCommentReplyFlowBasic(
        comments, settings, base, scope, statusMessage, statusType, logStore, taskStore
    )
}
