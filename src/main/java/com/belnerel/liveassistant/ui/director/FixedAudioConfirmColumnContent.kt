/*
 * Renders a confirmation panel for one block of fixed-audio TTS items, as a composable lambda that
 * a caller places inside a column. It shows a header with the block title, the total item count
 * and the caller-supplied ready and missing counts, then a hint in the error colour, a divider,
 * and one row per enabled item. Each row shows a number, the item's text as chosen by its mode, a
 * generated or pending status, and an edit button. The edit button writes into three MutableState
 * holders shared with the caller, which can observe them to open an editor for that item.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

internal class FixedAudioConfirmColumnContent(
    private val block: FixedAudioConfirmBlock,
    private val items: List<DirectorTtsModuleItem>,
    private val ready: Int,
    private val missing: Int,
    private val editingModuleKey: MutableState<String>,
    private val editingItemId: MutableState<String>,
    private val editingText: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The total uses the full list size, including disabled items, while ready and missing
            // are shown exactly as passed in and are not computed here.
            Text(
                text = "${block.title}：共 ${items.size} 条 · 已生成 $ready · 待生成 $missing",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = block.hint,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider()
            // Numbering counts only enabled items, so if the second of three items is disabled,
            // the third is shown as "2.".
            items.filter { it.enabled }.forEachIndexed { index, item ->
                val keywordAudio = item.mode == DirectorTtsItemMode.KEYWORD_AUDIO
                // The text depends on the mode: keyword-audio items use replyText, dynamic-splice
                // items use fixedText, and every other mode uses text. The same value is displayed
                // and copied into the editor, so both always match.
                val replyOnly =
                    when (item.mode) {
                        DirectorTtsItemMode.KEYWORD_AUDIO -> item.replyText
                        DirectorTtsItemMode.DYNAMIC_SPLICE -> item.fixedText
                        else -> item.text
                    }
                // An item that no longer needs fixed audio counts as generated and uses the
                // primary colour; otherwise it shows as pending in the error colour.
                val ttsOk = !item.needsFixedAudio
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = "${index + 1}.",
                        modifier = Modifier.width(28.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Weight 1 gives the text column whatever width is left after the 28dp number,
                    // the status label and the button.
                    Column(modifier = Modifier.weight(1f)) {
                        if (keywordAudio) {
                            // An empty keyword list joins to a blank string, so the placeholder is
                            // shown instead of an empty label.
                            val keywordsText = item.keywords.joinToString("、").ifBlank { "（未设置）" }
                            Text(
                                text = "命中关键词：$keywordsText",
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                text = "回复：${replyOnly.ifBlank { "（空回复）" }}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } else {
                            Text(
                                text = replyOnly.ifBlank { "（空话术）" },
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    Text(
                        text = if (ttsOk) "已生成" else "待生成",
                        color = if (ttsOk) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Opens the editor for this item with its current text
                    OutlinedButton(
                        onClick = {
                            editingModuleKey.value = block.moduleKey
                            editingItemId.value = item.id
                            editingText.value = replyOnly
                        },
                    ) {
                        Text("编辑")
                    }
                }
            }
        }
    }
}
