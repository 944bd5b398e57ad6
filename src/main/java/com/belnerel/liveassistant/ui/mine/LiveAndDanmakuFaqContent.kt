/*
 * Emits three live-streaming and comment-feed FAQ entries through FaqItem, in call order.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** 「开播与弹幕」FAQ（3 条）。 */
internal object LiveAndDanmakuFaqContent {
    @Composable
    fun ColumnScope.Content() {
        FaqItem(
            "弹幕接不进来？",
            "检查：①弹幕接入页开关是否打开；②直播间 ID 是否与采集器一致；③后端与采集器服务是否在线。可用「一键自检」排查。",
        )
        FaqItem(
            "为什么不自动回复弹幕？",
            "先确认弹幕互动开关打开；命中知识库会直接播知识库答案，命中关键词走固定回复，都没命中走 AI。若没声音，检查音色和音量。",
        )
        // The room ID in this answer is a literal sample number shown to users, not a configured
        // value.
        FaqItem("直播间 ID 填哪个？", "填抖音直播间地址中的数字 ID（如 666162311551），必须与弹幕采集器配置的房间号一致。")
    }
}
