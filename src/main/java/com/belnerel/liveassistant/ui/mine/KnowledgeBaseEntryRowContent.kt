/*
 * Renders one knowledge base entry, switching between a read-only view and an edit form according
 * to a shared editing flag. The three text states hold draft values that the form edits in place.
 * Saving builds a trimmed, timestamped copy of the entry and passes it to onUpdate, while
 * cancelling reloads the drafts from the entry, and both then clear the flag. Toggle, copy and
 * delete go straight to the caller's callbacks. All states are passed in, so the caller owns their
 * lifetime and initial values.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belnerel.liveassistant.domain.model.KnowledgeBaseEntry

import kotlin.text.trim

// Card body of a knowledge base entry row: shows the entry, or an editor while editing.
internal class KnowledgeBaseEntryRowContent(
    private val titleState: MutableState<String>,
    private val contentState: MutableState<String>,
    private val tagsState: MutableState<String>,
    private val entry: KnowledgeBaseEntry,
    private val isEditingState: MutableState<Boolean>,
    private val onUpdate: (KnowledgeBaseEntry) -> Unit,
    private val onToggle: () -> Unit,
    private val onCopy: () -> Unit,
    private val onDelete: () -> Unit,
) {
    /**
     * Declared on ColumnScope, so it can only be called from inside a Column-like layout.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Reading the flag here ties this composable to it, so any button that flips it
            // recomposes into the other branch.
            if (isEditingState.value) {
                Text(
                    "编辑知识条目",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                // Each keystroke writes the raw text into the shared draft, with no trimming or
                // validation until save.
                OutlinedTextField(
                    value = titleState.value,
                    onValueChange = { storage -> titleState.value = storage },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("标题") }
                )
                // minLines keeps at least three rows visible even when the content is short or
                // empty.
                OutlinedTextField(
                    value = contentState.value,
                    onValueChange = { storage -> contentState.value = storage },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("内容") },
                    supportingText = { Text("支持多行内容") },
                    minLines = 3
                )
                // Tags are edited as one free-form string, and this class does no splitting.
                OutlinedTextField(
                    value = tagsState.value,
                    onValueChange = { storage -> tagsState.value = storage },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("标签") }
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Unlike title and content, blank tags are saved as blank. For example, a
                    // title of "  " keeps entry.title, but tags of "  " save as "". The flag is
                    // cleared after onUpdate returns, so the form closes whatever the caller does
                    // with the update.
                    Button(
                        onClick = {
                            // Blank title or content falls back to the entry's current value
                            onUpdate(
                                entry.copy(
                                    title = titleState.value.trim().ifBlank { entry.title },
                                    content = contentState.value.trim().ifBlank { entry.content },
                                    tags = tagsState.value.trim(),
                                    updatedAt = System.currentTimeMillis()
                                )
                            )
                            isEditingState.value = false
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("保存")
                    }
                    // Resetting the drafts means reopening the editor shows the stored entry
                    // instead of the abandoned input.
                    OutlinedButton(
                        onClick = {
                            titleState.value = entry.title
                            contentState.value = entry.content
                            tagsState.value = entry.tags
                            isEditingState.value = false
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("取消")
                    }
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) gives the title the remaining width and pushes the switch to the
                    // end of the row.
                    Text(
                        entry.title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold
                    )
                    // Checked comes from entry.enabled, not local state, so the switch only moves
                    // once the caller supplies an updated entry. The new boolean passed to the
                    // lambda is ignored.
                    Switch(
                        checked = entry.enabled,
                        onCheckedChange = { onToggle() }
                    )
                }
                Text(entry.content, style = MaterialTheme.typography.bodySmall)
                // The tags line is hidden when tags are empty or only whitespace.
                if (entry.tags.isNotBlank()) {
                    Text("标签：${entry.tags}", style = MaterialTheme.typography.bodySmall)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only flips the flag, so the form opens with whatever the draft states
                    // currently hold.
                    OutlinedButton(
                        onClick = { isEditingState.value = true },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("编辑")
                    }
                    // Passed straight through, with no state change here.
                    OutlinedButton(
                        onClick = onCopy,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("复制")
                    }
                    // Deletion is delegated with no confirmation step in this class.
                    OutlinedButton(
                        onClick = onDelete,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("删除")
                    }
                }
            }
        }
    }
}
