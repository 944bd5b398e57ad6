/*
 * Deletes a history entry by its id alone, ignoring the item's other fields, then shows a short
 * toast after the suspending delete returns.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.widget.Toast
import com.belnerel.liveassistant.data.local.GeneratedConfigHistoryItem
import com.belnerel.liveassistant.data.local.GeneratedConfigHistoryStore

suspend fun deleteConfigHistoryItem(
    store: GeneratedConfigHistoryStore,
    item: GeneratedConfigHistoryItem,
    context: Context
) {
    store.deleteHistoryItem(item.id)
    Toast.makeText(context, "配置已删除", Toast.LENGTH_SHORT).show()
}
