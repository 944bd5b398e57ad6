/*
 * Holds the eleven values given to its constructor and, when invoked without arguments, passes
 * them in that order to runCommentReplyFlowFromEvents, letting a caller keep the call as a plain
 * () -> Unit.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.LiveCommentEventStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyLogStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.KnowledgeBase

import kotlinx.coroutines.CoroutineScope

class DirectorCommentReplyFlowLambda12(
    val modules: List<*>,
    val settings: DirectorBasicSettings,
    val knowledgeBase: KnowledgeBase,
    val scope: CoroutineScope,
    val statusMessage: MutableState<*>,
    val statusType: MutableState<*>,
    val lastMessage: MutableState<*>,
    val lastMessageType: MutableState<*>,
    val eventStore: LiveCommentEventStore,
    val logStore: LiveCommentReplyLogStore,
    val taskStore: LiveCommentReplyTaskStore
) : () -> Unit {
    /**
     * Arguments go by position, and the four MutableState<*> fields share one type, so swapping
     * any of them here still compiles but feeds the wrong state.
     */
    override fun invoke() = runCommentReplyFlowFromEvents(
        modules, settings, knowledgeBase, scope, statusMessage, statusType, lastMessage, lastMessageType,
        eventStore, logStore, taskStore
    )
}
