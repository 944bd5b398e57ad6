/*
 * Wraps the chat screen's list state into a function object that can serve as lazy list content.
 * Each call forwards the messages, error text, context, client, bitmap map and string set,
 * together with the scope, to supportChatListItems.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.BossSupportMessage
import java.util.LinkedHashSet

// Content of the chat list; hands the list scope on to the screen's builder.
class SupportChatListContent(
    private val firstState: MutableState<List<BossSupportMessage>>,
    private val secondState: MutableState<String>,
    private val context: Context,
    private val client: BossBackendClient,
    private val stateMap: SnapshotStateMap<String, ImageBitmap?>,
    private val set: LinkedHashSet<String>,
) : (LazyListScope) -> Any? {
    /**
     * Returns whatever supportChatListItems returns. The same state objects are passed on every
     * invocation, so repeated list builds share one bitmap map and one set.
     */
    override fun invoke(listScope: LazyListScope): Any? =
        supportChatListItems(this.firstState, this.secondState, this.context, this.client, this.stateMap, this.set, listScope)
}
