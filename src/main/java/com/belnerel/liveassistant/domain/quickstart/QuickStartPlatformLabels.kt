/*
 * Turns a platform and a live-type label into a category string, with one platform-specific
 * mapping branch.
 */
package com.belnerel.liveassistant.domain.quickstart

object QuickStartPlatformLabels {
    fun liveTypeLabels(platform: String): List<String> =
        if (platform == "") {
            listOf("", "", "", "")
        } else {
            listOf("", "", "", "")
        }

    /**
     * Only the matching platform rewrites two labels into the GROUP_BUY and NO_ENTRY categories;
     * any other label or platform passes through unchanged.
     */
    fun toCategory(platform: String, label: String): String =
        if (platform == "") {
            when (label) {
                "本地团购/服务" -> "小房子团购券"
                "无商品入口" -> "没挂车/无入口"
                "商品卖货" -> ""
                "留资获客" -> ""
                else -> label
            }
        } else {
            label
        }
}
