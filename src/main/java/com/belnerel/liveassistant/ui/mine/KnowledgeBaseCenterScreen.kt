package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** 知识库管理：新建、编辑、发布、归档、恢复版本，绑定到当前方案。 */
@Composable
fun KnowledgeBaseCenterScreen(
    onBack: () -> Unit,
) {
    Column {
        TextButton(onClick = onBack) { Text("返回") }
        Text("知识库管理")
    }
}
