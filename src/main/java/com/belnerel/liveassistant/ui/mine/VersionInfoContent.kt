/*
 * Shows four fixed label-value rows of version details through FormalInfoRow, all from string
 * literals.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** 「版本信息」四行（版本 / 兼容后端 / 构建时间 / QA 构建）。 */
internal object VersionInfoContent {
    @Composable
    fun ColumnScope.Content() {
        FormalInfoRow("版本", "22.5.90 / 22590")
        // 兼容的后端版本为写死的值。
        FormalInfoRow("兼容后端", "22.5.7")
        // The build time is typed in, so it does not update on a rebuild.
        FormalInfoRow("构建时间", "2026-09-03T12:09:07.826126300Z")
        FormalInfoRow("QA 构建", "否")
    }
}
