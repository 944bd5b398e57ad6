/*
 * Clears the current director config through its store and, once that suspending call returns,
 * shows a short confirmation toast.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.widget.Toast
import com.belnerel.liveassistant.data.local.DirectorConfigStore

suspend fun clearCurrentDirectorConfig(
    store: DirectorConfigStore,
    context: Context,
) {
    store.clearCurrentConfig()
    Toast.makeText(
        context,
        "当前配置已移除，知识库、话术包和音频任务未删除",
        Toast.LENGTH_SHORT
    ).show()
}
