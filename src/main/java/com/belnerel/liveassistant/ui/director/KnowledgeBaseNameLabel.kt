/*
 * Shows a knowledge base's name alone on a single line inside a row, with no bound marker
 * appended.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belnerel.liveassistant.domain.model.KnowledgeBase

@Composable
private fun RowScope.KnowledgeBaseNameLabel(knowledgeBase: KnowledgeBase) {
    Text(knowledgeBase.name, maxLines = 1)
}
