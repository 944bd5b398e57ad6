/*
 * Renders the body of one knowledge base entry: a bold name, a status line, an optional
 * description and its action buttons. The caller passes the currently selected id and three
 * callbacks. The item keeps no state of its own and only reports clicks upward. Select and delete
 * share one row, and a full-width publish button appears only for drafts.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belnerel.liveassistant.domain.model.KnowledgeBase
import com.belnerel.liveassistant.domain.model.KnowledgeBaseLifecycle

@Composable
internal fun ColumnScope.KnowledgeBaseListItemContent(
    knowledgeBase: KnowledgeBase,
    selectedKnowledgeBaseId: String,
    onSelect: (String) -> Unit,
    onDelete: (KnowledgeBase) -> Unit,
    onPublish: (KnowledgeBase) -> Unit,
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = knowledgeBase.name,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
        )
        // Joins lifecycle text, version and the two counts into one line. For example, version 3
        // with 12 entries and 10 enabled reads "<lifecycle text> V3｜条目 12｜启用 10".
        Text(
            text = "${knowledgeBase.lifecycle.text} V${knowledgeBase.version}｜条目 ${knowledgeBase.entryCount}｜启用 ${knowledgeBase.enabledEntryCount}",
            style = MaterialTheme.typography.bodySmall,
        )
        // Whitespace-only descriptions are skipped too, so no empty Text adds an extra 8.dp gap
        // from spacedBy.
        if (knowledgeBase.description.isNotBlank()) {
            Text(
                text = knowledgeBase.description,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both branches call onSelect with the same id, so clicking the already selected item
            // still fires the callback. Only the button style and label change.
            if (selectedKnowledgeBaseId == knowledgeBase.id) {
                // Giving weight(1f) to both row buttons splits the row width evenly between select
                // and delete.
                Button(onClick = { onSelect(knowledgeBase.id) }, modifier = Modifier.weight(1f)) {
                    Text("使用中")
                }
            } else {
                OutlinedButton(onClick = { onSelect(knowledgeBase.id) }, modifier = Modifier.weight(1f)) {
                    Text("选用")
                }
            }
            OutlinedButton(onClick = { onDelete(knowledgeBase) }, modifier = Modifier.weight(1f)) {
                Text("删除")
            }
        }
        // Publishing is offered only while the lifecycle is DRAFT. Every other lifecycle shows no
        // publish button.
        if (knowledgeBase.lifecycle == KnowledgeBaseLifecycle.DRAFT) {
            Button(onClick = { onPublish(knowledgeBase) }, modifier = Modifier.fillMaxWidth()) {
                Text("发布")
            }
        }
    }
}
