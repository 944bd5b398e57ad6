/*
 * Renders step three of the content-factory screen as two buttons that call the backend in
 * coroutines launched from the supplied scope, writing results into state holders owned by the
 * caller. A shared busy flag disables both buttons while either request runs. Audio batch results
 * go to the status text and a toast. Speech-pack results go to their own text, shown below the
 * buttons once it is non-blank.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 步骤 3：批量生成音频 / 语音包。
 */
class ContentFactoryBatchSection(
    private val deviceId: Int,
    private val scope: CoroutineScope,
    private val backend: BossBackendClient,
    private val settings: BossBackendSettings,
    private val configId: String,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val statusText: MutableState<String>,
    private val speechPackText: MutableState<String>,
    // The screen's own toast helper.
    private val toast: (Context, String) -> Unit,
) {
    /**
     * Declared on ColumnScope so callers place it inside their own column, but its children are
     * laid out in a nested, padded column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("3. 批量生成音频 + 语音包", style = MaterialTheme.typography.titleMedium)
            Button(
                onClick = {
                    scope.launch {
                        // Set before the suspend call so the next recomposition disables both
                        // buttons.
                        busy.value = true
                        statusText.value = "批量生成音频中…"
                        // Passes an empty list as the last argument, and handles the outcome
                        // through the returned result's onSuccess and onFailure callbacks.
                        backend.contentFactoryCreateTtsBatch(
                            settings.baseUrl,
                            settings.token,
                            configId,
                            deviceId,
                            emptyList(),
                        ).onSuccess { r ->
                            statusText.value = "音频：成功 ${r.successCount} / 失败 ${r.failedCount}"
                            toast(context, statusText.value)
                        }.onFailure { toast(context, it.message ?: "批量生成失败") }
                        // Cleared after either outcome so both buttons become enabled again.
                        busy.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && deviceId > 0,
            ) { Text("批量生成音频（高优→普通自动降级）") }

            // Unlike the audio button, this one does not require a positive device id, and it
            // never writes the status text.
            Button(
                onClick = {
                    scope.launch {
                        busy.value = true
                        // In the summary, integer division truncates the byte count, so 1536 bytes
                        // shows as 1KB. The 3MB figure is a fixed label.
                        backend.contentFactoryCreateSpeechPack(
                            settings.baseUrl,
                            settings.token,
                            configId,
                        ).onSuccess { p ->
                            speechPackText.value =
                                "语音包：话术 ${p.totalScriptCount} / 音频 ${p.audioReadyCount} / 缺 ${p.missingAudioCount}；" +
                                "可同步 ${p.selectedForSyncCount} 条（${p.cacheEligibleBytes / 1024}KB / 3MB）"
                        }.onFailure { toast(context, it.message ?: "语音包生成失败") }
                        busy.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) { Text("生成「今日语音包」同步清单") }

            // Hidden while the text is blank, for example before the first successful speech-pack
            // request.
            if (speechPackText.value.isNotBlank()) {
                Text(speechPackText.value, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
