/*
 * Saves a copy of a director config as a new history entry built from its fields, then shows a
 * short toast.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.widget.Toast
import com.belnerel.liveassistant.data.local.GeneratedConfigHistoryItem
import com.belnerel.liveassistant.data.local.GeneratedConfigHistoryStore
import com.belnerel.liveassistant.domain.model.DirectorConfig

suspend fun saveCopiedDirectorConfig(
    store: GeneratedConfigHistoryStore,
    copiedAt: Long,
    config: DirectorConfig,
    context: Context,
) {
    // The id is the decimal text of copiedAt, e.g. 1700000000000L gives "1700000000000", and the
    // same value is stored as generatedAt.
    val newId = copiedAt.toString()
    store.addHistoryItem(
        GeneratedConfigHistoryItem(
            id = newId,
            configName = "${config.configName}（复制）",
            roomName = config.roomName,
            liveTypeText = config.liveTypeText,
            generatedAt = copiedAt,
            rawJson = config.rawJson
        )
    )
    Toast.makeText(context, "已创建独立的配置副本，不会新增设备", Toast.LENGTH_SHORT).show()
}
