/*
 * Holds eight constructor values, including four stores and two pieces of mutable state, and on a
 * no-argument invoke forwards them in order to resetCommentReplyFlow, making that call usable as a
 * () -> Unit.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.LiveCommentEventStore
import com.belnerel.liveassistant.data.local.LiveCommentPlaybackQueueStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyLogStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings

import kotlinx.coroutines.CoroutineScope

class DirectorCommentReplyFlowLambda41(
    val scope: CoroutineScope,
    val eventStore: LiveCommentEventStore,
    val settings: DirectorBasicSettings,
    val logStore: LiveCommentReplyLogStore,
    val taskStore: LiveCommentReplyTaskStore,
    val queueStore: LiveCommentPlaybackQueueStore,
    val playbackNow: MutableState<*>,
    val lastPlaybackQueueId: MutableState<*>
) : () -> Unit {
    /**
     * playbackNow and lastPlaybackQueueId share the MutableState<*> type, so the compiler would
     * not flag them if swapped.
     */
    override fun invoke() = resetCommentReplyFlow(
        scope, eventStore, settings, logStore, taskStore, queueStore, playbackNow, lastPlaybackQueueId
    )
}
