/*
 * Fixed option lists and step titles for the live setup wizard, plus a check for whether a profile
 * draft holds enough business data.
 */
package com.belnerel.liveassistant.ui.mine

import com.belnerel.liveassistant.data.local.CustomerProfileDraft

object LiveSetupWizardContract {
    val audienceOptions = listOf("家人们", "宝子们", "老铁们", "自定义")
    val assistantOptions = listOf("直播助理", "主播助理", "老板助手", "自定义")
    val stepTitles = listOf("直播资料", "连接直播间", "声音与音色", "导播方案", "话术与音频", "配置检查")
    val profileSubSteps = listOf("基础", "商品", "确认")

    /**
     * True only when the room name and live type text are non-blank and at least one product has a
     * non-blank name. An empty product list fails.
     */
    fun profileBusinessDataComplete(draft: CustomerProfileDraft): Boolean =
        draft.roomName.isNotBlank() &&
            draft.liveTypeText.isNotBlank() &&
            draft.products.any { it.name.isNotBlank() }
}
