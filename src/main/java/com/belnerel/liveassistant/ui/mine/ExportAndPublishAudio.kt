/*
 * Exports all audio on the caller's dispatcher, then switches to Dispatchers.Main only to write
 * the returned text into the Compose state.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportAndPublishAudio(
    context: Context,
    exportResultState: MutableState<String>,
) {
    val result = exportAllAudio(context)
    withContext(Dispatchers.Main) {
        publishExportResult(result, exportResultState)
    }
}
