/*
 * Labels the upload-own-recording button, switching wording once the backend script item carries
 * an audio id.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belnerel.liveassistant.data.remote.dto.BossFormalScriptItem

@Composable
internal fun RowScope.RecordingLabel(promoBackendItemForActions: BossFormalScriptItem?) {
    Text(
        text = if (promoBackendItemForActions?.audioId?.isNotBlank() == true) {
            "更换本人录音"
        } else {
            "上传本人录音"
        },
        maxLines = 1,
    )
}
