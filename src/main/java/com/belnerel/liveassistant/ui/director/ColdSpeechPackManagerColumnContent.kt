/*
 * Renders the preview screen for a newly AI-generated cold-speech pack. It shows a fixed header
 * with a close button and the pack name, then a summary comparing the pack's character total with
 * the fixed-audio balance, then a confirm button that starts saving and audio generation, then a
 * scrollable list of item cards. The class owns no state of its own: every value it reads or
 * writes is a MutableState passed in. Changes made here, by the launched save routine or by the
 * item rows recompose the screen. While aiAudioGenerating is true, the close button, the confirm
 * button and the rows' generation flag all reflect that one shared value.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.data.local.SpeechPackStore
import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.effectiveScriptGenerationCharacterCount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements a composable function type, so callers can invoke an instance like a composable
 * lambda. The constructor parameters are handed through unchanged to the save routine and the
 * child composables.
 */
internal class ColdSpeechPackManagerColumnContent(
    private val showAiPreview: MutableState<Boolean>,
    private val aiPreviewItems: MutableState<List<AiPreviewTextItem>>,
    private val aiAudioGenerating: MutableState<Boolean>,
    private val pendingAiPackName: MutableState<String>,
    private val aiAudioProgress: MutableState<Int>,
    private val scope: CoroutineScope,
    private val config: DirectorConfig?,
    private val context: Context,
    private val configId: String,
    private val aiPackVoiceId: MutableState<String>,
    private val aiPackVoiceName: MutableState<String>,
    private val entryStore: ScriptEntryStore,
    private val packStore: SpeechPackStore,
    private val generator: StaticScriptEntryGenerationRepository,
    private val feedback: MutableState<String>,
    private val fixedTtsBalance: MutableState<Long?>,
    private val aiEditingIndex: MutableState<Int?>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // The navigation-bar and IME padding keep the bottom of the list reachable above the
        // system bar and the on-screen keyboard while an item is being edited.
        Column(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header block outside the scrolling area, so the title and close button stay visible
            // however long the list is.
            Column(
                Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "AI 生成冷场新包预览",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    // Closing also empties the item list, so reopening the preview does not show
                    // stale items. The button is disabled while audio is generating, so the list
                    // the save routine was given is not cleared mid-run.
                    TextButton(
                        onClick = {
                            showAiPreview.value = false
                            aiPreviewItems.value = emptyList()
                        },
                        enabled = !aiAudioGenerating.value,
                    ) { Text("关闭") }
                }
                // ifBlank covers both an empty name and one made only of whitespace.
                val packLabel = pendingAiPackName.value.ifBlank { "（未命名）" }
                Text(
                    "新包名称：$packLabel。以下话术每条可【编辑】或【删除】，确认后自动生成固定音频并绑定到冷场播放。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Column(
                Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Sums effectiveScriptGenerationCharacterCount for each item rather than the raw
                // string lengths. For example, items counting 20, 35 and 15 give a total of 70.
                val totalChars = aiPreviewItems.value.sumOf { effectiveScriptGenerationCharacterCount(it.text) }
                val balance = fixedTtsBalance.value
                // An unknown balance (null) is shown as a dash instead of a number.
                val balanceText = balance?.toString() ?: "—"
                Text(
                    "共 ${aiPreviewItems.value.size} 条 · 约 $totalChars 字 · 固定音频余额 $balanceText 字",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = if (totalChars.toLong() > (balance ?: Long.MAX_VALUE)
                    ) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                )
                // A null balance is compared as Long.MAX_VALUE, so an unknown balance never
                // triggers the warning. The test is strictly greater: a total of 70 against a
                // balance of 50 turns the summary red and shows this note, but a balance of
                // exactly 70 does not.
                if (totalChars.toLong() > (balance ?: Long.MAX_VALUE)) {
                    Text(
                        "固定音频余额不足，确认后部分条目会生成失败。",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The generating flag and progress are set before the coroutine launches. This
                // disables both buttons and resets the label at once, before the save routine does
                // any work.
                Button(
                    onClick = {
                        aiAudioGenerating.value = true
                        aiAudioProgress.value = 0
                        scope.launch {
                            // The routine receives the same state holders this screen reads, so it
                            // can report progress, feedback and completion back into the UI.
                            saveColdSpeechPackAndGenerate(
                                config = config,
                                context = context,
                                configId = configId,
                                aiPackVoiceId = aiPackVoiceId,
                                aiPackVoiceName = aiPackVoiceName,
                                entryStore = entryStore,
                                packStore = packStore,
                                generator = generator,
                                aiAudioGenerating = aiAudioGenerating,
                                aiAudioProgress = aiAudioProgress,
                                aiPreviewItems = aiPreviewItems,
                                pendingAiPackName = pendingAiPackName,
                                showAiPreview = showAiPreview,
                                feedback = feedback,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = aiPreviewItems.value.isNotEmpty() && !aiAudioGenerating.value,
                ) { AiAudioButtonLabel(aiAudioGenerating, aiAudioProgress, aiPreviewItems)(this) }
            }
            // weight(1f) gives this column the height left over after the header and button. Only
            // this part scrolls.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Reached when the user has deleted every item. The confirm button is disabled in
                // the same case because it requires a non-empty list.
                if (aiPreviewItems.value.isEmpty()) {
                    Text(
                        "已删除全部话术。请返回重新生成。",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(vertical = 12.dp),
                    )
                }
                // Indexes come from the current list on each recomposition, so after a deletion
                // the remaining rows get their new positions. These positions are what
                // aiEditingIndex refers to.
                aiPreviewItems.value.forEachIndexed { index, item ->
                    Card(
                        colors =
                            CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            ),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // A fresh row object is built on each recomposition and invoked with the
                        // card's ColumnScope as receiver. The shared states are passed so a row
                        // can edit or remove entries in aiPreviewItems.
                        AiPreviewItemRow(
                            index = index,
                            item = item,
                            aiEditingIndex = aiEditingIndex,
                            aiPreviewItems = aiPreviewItems,
                            aiAudioGenerating = aiAudioGenerating,
                        )(this)
                    }
                }
            }
        }
    }
}
