/*
 * Shows the knowledge-base picker's label, switching between a collapse caption when the picker
 * flag is true and a select-or-change caption otherwise.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.KnowledgeBasePickerLabel(showKnowledgeBasePicker: MutableState<Boolean>) {
    Text(if (showKnowledgeBasePicker.value) "收起知识库列表" else "选择/更换知识库")
}
