/*
 * Holds eleven constructor values, including a one-argument function, and on a no-argument invoke
 * forwards them in order to enqueueCommentReplyPlayback, so that call can be kept and triggered
 * later as a () -> Unit.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.LiveCommentPlaybackQueueStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.model.ApiModeSettings
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig

import kotlinx.coroutines.CoroutineScope

class DirectorCommentReplyFlowLambda26(
    val pendingTasks: List<*>,
    val comments: List<*>,
    val events: List<*>,
    val settings: DirectorConfig,
    val apiSettings: ApiModeSettings,
    val basicSettings: DirectorBasicSettings,
    val generate: Function1<*, *>,
    val scope: CoroutineScope,
    val queueStore: LiveCommentPlaybackQueueStore,
    val taskStore: LiveCommentReplyTaskStore,
    val conversation: MutableState<*>
) : () -> Unit {
    /**
     * pendingTasks, comments and events are all List<*>, so the compiler cannot catch them being
     * passed in the wrong order.
     */
    override fun invoke() = enqueueCommentReplyPlayback(
        pendingTasks, comments, events, settings, apiSettings, basicSettings, generate, scope,
        queueStore, taskStore, conversation
    )
}
