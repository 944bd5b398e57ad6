/*
 * Writes the export result text into the Compose state unchanged.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState

suspend fun publishExportResult(
    result: String,
    exportResultState: MutableState<String>,
) {
    exportResultState.value = result
}
