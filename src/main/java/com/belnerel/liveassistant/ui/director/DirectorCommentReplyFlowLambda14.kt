/*
 * Holds ten constructor values and, when invoked with no arguments, passes them in order to
 * runCommentReplyFlow, so the call can be stored and run later as a () -> Unit.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.LiveCommentReplyLogStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.KnowledgeBase

import kotlinx.coroutines.CoroutineScope

class DirectorCommentReplyFlowLambda14(
    val comments: List<*>,
    val settings: DirectorBasicSettings,
    val base: KnowledgeBase,
    val scope: CoroutineScope,
    val statusMessage: MutableState<*>,
    val statusType: MutableState<*>,
    val lastMessage: MutableState<*>,
    val lastMessageType: MutableState<*>,
    val logStore: LiveCommentReplyLogStore,
    val taskStore: LiveCommentReplyTaskStore
) : () -> Unit {
    /**
     * The four MutableState<*> arguments share one type, so a swapped order here still compiles.
     */
    override fun invoke() = runCommentReplyFlow(
        comments, settings, base, scope, statusMessage, statusType, lastMessage, lastMessageType,
        logStore, taskStore
    )
}
