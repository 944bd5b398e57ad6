/*
 * Renders a row-scoped button label showing how many knowledge entries are pending import.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.domain.model.KnowledgeBaseEntry

@Composable
private fun RowScope.ConfirmImportLabel(aiPreviewEntries: MutableState<List<KnowledgeBaseEntry>>) {
    // Reading value here makes the label recompose whenever the preview list is replaced.
    Text("确认导入 ${aiPreviewEntries.value.size} 条知识")
}
