/*
 * Renders a row-scoped label showing the size of a plain entry list; an empty list shows zero.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belnerel.liveassistant.domain.model.KnowledgeBaseEntry

@Composable
private fun RowScope.ImportCountLabel(previewEntries: List<KnowledgeBaseEntry>) {
    Text("导入 ${previewEntries.size} 条知识")
}
