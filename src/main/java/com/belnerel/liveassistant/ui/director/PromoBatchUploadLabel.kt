/*
 * Labels the batch confirm button with a progress text while an upload runs, otherwise with a
 * confirm text that includes the pending file count, on one line.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.PromoBatchUploadLabel(
    promoBatchUploading: MutableState<Boolean>,
    promoBatchFiles: MutableState<List<PromoBatchPending>>,
) {
    Text(
        text = if (promoBatchUploading.value) "上传中…" else "确认新增${promoBatchFiles.value.size}条",
        maxLines = 1,
    )
}
