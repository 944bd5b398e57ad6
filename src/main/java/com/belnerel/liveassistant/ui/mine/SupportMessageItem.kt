/*
 * Lets a lazy list emit support messages as SupportBubble rows, all sharing one image cache and
 * its order set so loaded images are reused.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.BossSupportMessage

// One chat bubble per support message.
internal fun LazyListScope.supportMessageItems(
    items: List<BossSupportMessage>,
    context: Context,
    client: BossBackendClient,
    imageCache: SnapshotStateMap<String, ImageBitmap?>,
    imageCacheOrder: LinkedHashSet<String>
) {
    // No key is given, so rows are tracked by position in the list.
    items(items) { msg ->
        SupportBubble(msg, context, client, imageCache, imageCacheOrder)
    }
}
