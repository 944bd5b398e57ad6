/*
 * Lays out five titled FAQ sections in call order, each delegating its items to one content
 * object.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** FAQ 内容（5 组）。 */
internal object FaqGroupsContent {
    @Composable
    fun ColumnScope.Content() {
        // with supplies the object as receiver, which is needed to call its member extension
        // Content.
        FaqGroup("账户与权益", { with(AccountFaqContent) { Content() } })
        FaqGroup("知识库（产品信息多的客户）", { with(KnowledgeBaseFaqContent) { Content() } })
        FaqGroup("开播与弹幕", { with(LiveAndDanmakuFaqContent) { Content() } })
        FaqGroup("克隆音色（自定义主播声音）", { with(VoiceCloneFaqContent) { Content() } })
        FaqGroup("声音相关", { with(VoiceFaqContent) { Content() } })
    }
}
