/*
 * Renders one numbered preview row with edit and delete buttons. Editing only stores this row's
 * index in shared state, and deleting replaces the shared list. Both buttons are disabled during
 * audio generation.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class AiPreviewItemRow(
    private val index: Int,
    private val item: AiPreviewTextItem,
    private val aiEditingIndex: MutableState<Int?>,
    private val aiPreviewItems: MutableState<List<AiPreviewTextItem>>,
    private val aiAudioGenerating: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The index is zero-based, so the first item is shown as 1.
            Text("${index + 1}.", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            // Blank or whitespace-only text gets a placeholder, and weight(1f) gives the text the
            // leftover width.
            Text(
                item.text.ifBlank { "（空话术）" },
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall
            )
            TextButton({ aiEditingIndex.value = index }, enabled = !aiAudioGenerating.value) {
                Text("编辑")
            }
            TextButton(
                {
                    // This removes by position, so equal texts elsewhere are kept; for example,
                    // index 1 of [a, b, c] yields [a, c]. The index is fixed when the row is
                    // constructed.
                    aiPreviewItems.value =
                        aiPreviewItems.value.filterIndexed { itemIndex, _ -> itemIndex != index }
                },
                enabled = !aiAudioGenerating.value
            ) { Text("删除") }
        }
    }
}
