/*
 * Emits four voice-cloning FAQ entries through FaqItem in call order; the blank lines between
 * calls are cosmetic.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** 「克隆音色」FAQ（4 条）。 */
internal object VoiceCloneFaqContent {
    @Composable
    fun ColumnScope.Content() {
        FaqItem(
            "怎么克隆我的声音？",
            "基础设置 → 更换音色页 → 克隆音色分组 → 克隆新音色 → 现场录音（按提示朗读红色文字至少 10 秒）或选择录音文件。克隆成功自动保存并选中。",
        )

        // The defaults of five clones and five slots are plain text here, so they won't follow any
        // change to the actual limits.
        FaqItem(
            "克隆音色能用几次？",
            "克隆次数随卡密发放并累加（默认 5 次），用完后联系运营续购次数包；同时只能持有卡密里配置的槽位数（默认 5 个），删除旧音色释放槽位。",
        )

        FaqItem(
            "克隆音色和系统音色有什么区别？",
            "播报按字数正常扣费一样。克隆音色用的是复刻模型，开口比系统音色稍慢一点（入队即提前合成，有排队时几乎无感），声音是你的定制音色。",
        )

        FaqItem(
            "克隆音色直播没声音？",
            "确认已选中克隆音色且导播已开始；若刚重装 App 需重新点「开始导播」。仍有问题联系客服。",
        )
    }
}
