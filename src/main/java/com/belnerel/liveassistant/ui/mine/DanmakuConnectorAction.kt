package com.belnerel.liveassistant.ui.mine

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.domain.live.LiveCommentConnectMode
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler as a function object holding the scope and states it needs.
 */
class DanmakuConnectorAction(
    private val scope: CoroutineScope,
    private val enabledState: MutableState<Boolean>,
    private val modeState: MutableState<LiveCommentConnectMode>,
    private val serverUrlTextState: MutableState<String>,
    private val tokenTextState: MutableState<String>,
    private val context: Context,
    private val statusTextState: MutableState<String>,
) : () -> Unit {
    /**
     * Each click delegates to runDanmakuConnectorAction with the same captured scope and states.
     */
    override operator fun invoke() {
        runDanmakuConnectorAction(
            scope, enabledState, modeState, serverUrlTextState,
            tokenTextState, context, statusTextState
        )
    }
}
