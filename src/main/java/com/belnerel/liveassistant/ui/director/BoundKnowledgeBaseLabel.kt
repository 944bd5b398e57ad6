/*
 * Shows a knowledge base's name on one line inside a row, followed by a fixed suffix marking it as
 * bound.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belnerel.liveassistant.domain.model.KnowledgeBase

@Composable
private fun RowScope.BoundKnowledgeBaseLabel(knowledgeBase: KnowledgeBase) {
    Text("${knowledgeBase.name}（已绑定）", maxLines = 1)
}
