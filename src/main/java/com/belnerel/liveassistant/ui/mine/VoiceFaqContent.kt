/*
 * Emits three sound-troubleshooting FAQ entries through FaqItem, in call order.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** 「声音相关」FAQ（3 条）。 */
internal object VoiceFaqContent {
    @Composable
    fun ColumnScope.Content() {
        // The answer's arrow chain gives the check order, from voice selection to broadcast start.
        FaqItem(
            "没有声音？",
            "检查顺序：音色是否已选 → 手机媒体音量 → 是否静音（控制台有静音按钮）→ 导播是否已开始。",
        )
        FaqItem("声音太小 / 太大？", "在导播配置 → 基础设置里调整音量；也可以调手机媒体音量。")
        FaqItem("怎么换音色？", "导播配置 → 基础设置 → 选择音色（可试听）。已生成的固定音频不会自动换声音，需重新生成。")
    }
}
