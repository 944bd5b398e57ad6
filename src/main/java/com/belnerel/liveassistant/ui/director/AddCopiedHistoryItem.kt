/*
 * Stores a copied history entry, then shows a short toast; the toast appears only after the
 * suspending store call has returned.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.widget.Toast
import com.belnerel.liveassistant.data.local.GeneratedConfigHistoryItem
import com.belnerel.liveassistant.data.local.GeneratedConfigHistoryStore

suspend fun addCopiedHistoryItem(
    store: GeneratedConfigHistoryStore,
    item: GeneratedConfigHistoryItem,
    context: Context,
) {
    store.addHistoryItem(item)
    Toast.makeText(context, "已复制为新配置", Toast.LENGTH_SHORT).show()
}
