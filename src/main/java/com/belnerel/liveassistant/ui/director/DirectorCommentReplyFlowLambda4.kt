/*
 * Holds thirteen constructor values, among them a no-argument function and a connector client, and
 * on a no-argument invoke forwards them in order to fetchAndRunCommentReplyFlow, letting that call
 * be stored and fired later as a () -> Unit.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.data.local.LiveCommentEventStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyLogStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.data.remote.LiveCommentConnectorClient
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.KnowledgeBase

import kotlinx.coroutines.CoroutineScope

class DirectorCommentReplyFlowLambda4(
    val fetchComments: Function0<*>,
    val scope: CoroutineScope,
    val statusMessage: MutableState<*>,
    val statusType: MutableState<*>,
    val client: LiveCommentConnectorClient,
    val settingsStore: LiveCommentConnectorSettingsStore,
    val settings: DirectorBasicSettings,
    val comments: List<*>,
    val base: KnowledgeBase,
    val eventStore: LiveCommentEventStore,
    val lastMessage: MutableState<*>,
    val logStore: LiveCommentReplyLogStore,
    val taskStore: LiveCommentReplyTaskStore
) : () -> Unit {
    /**
     * statusMessage, statusType and lastMessage are all MutableState<*>, so a swap among them
     * compiles silently; the callee must return Unit to fit () -> Unit.
     */
    override fun invoke() = fetchAndRunCommentReplyFlow(
        fetchComments, scope, statusMessage, statusType, client, settingsStore, settings, comments,
        base, eventStore, lastMessage, logStore, taskStore
    )
}
