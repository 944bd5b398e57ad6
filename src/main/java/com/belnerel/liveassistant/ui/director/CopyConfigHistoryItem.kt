/*
 * Hands the item unchanged to the store's add call and shows a short toast once that suspending
 * call returns, so the toast follows the write.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.widget.Toast
import com.belnerel.liveassistant.data.local.GeneratedConfigHistoryItem
import com.belnerel.liveassistant.data.local.GeneratedConfigHistoryStore

suspend fun copyConfigHistoryItem(
    store: GeneratedConfigHistoryStore,
    item: GeneratedConfigHistoryItem,
    context: Context
) {
    store.addHistoryItem(item)
    Toast.makeText(context, "已复制为新配置", Toast.LENGTH_SHORT).show()
}
