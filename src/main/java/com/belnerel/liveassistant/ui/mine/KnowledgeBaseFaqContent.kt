/*
 * Emits the four knowledge-base questions as FaqItem pairs in call order.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** 「知识库」FAQ（4 条）。 */
internal object KnowledgeBaseFaqContent {
    @Composable
    fun ColumnScope.Content() {
        // Arguments go question first, then answer, as in every FaqItem call in these FAQ files.
        FaqItem(
            "知识库是干什么的？",
            "把产品规格、价格政策、发货售后等资料整理成条目放进知识库，观众弹幕提问命中后直接播你写的答案，不经过大模型、不编造、回复更快更省费用。",
        )
        FaqItem(
            "怎么建知识库？",
            "我的 → 设置 → 知识库管理 → 新建知识库 → 添加条目（标题 + 内容 + 标签）→ 发布。新建后自动绑定当前方案，也可在基础设置里更换绑定。",
        )
        FaqItem(
            "条目怎么写命中率高？",
            "标题写短标签（如「2号链接」「发货时间」），内容写要播报的完整答案（建议 100 字内）。观众提问里含标题里的词就会命中（如问“2号链接介绍一下”会命中标题「2号链接」）。",
        )
        FaqItem(
            "为什么发了弹幕没按知识库回答？",
            "检查：①基础设置里是否绑定了这个知识库；②弹幕里的词是否出现在条目标题/内容里；③设备详情-弹幕接入状态会显示\u201c知识库命中/未命中\u201d，可对照排查。",
        )
    }
}
