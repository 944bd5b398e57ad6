package com.belnerel.liveassistant.ui.common

/**
 * The configured name wins. A blank one falls back to the primary product with the live type,
 * and to "未命名配置" when there is no product either.
 */
fun customerConfigDisplayName(configName: String, liveType: String, productName: String): String {
    val name = configName.trim()
    if (name.isNotEmpty()) return name
    val product = productName.trim()
    return if (product.isNotEmpty()) "$product · ${friendlyLiveTypeLabel(liveType)}" else "未命名配置"
}

/**
 * Maps the live-type spellings found in profiles and plans to the four labels of the create
 * sheet. Order matters as in LiveConfigSummaryReader: 小风车 before 团购. Blank text means the
 * default 小黄车卖货; text with none of the keywords is shown as typed.
 */
fun friendlyLiveTypeLabel(raw: String): String {
    val value = raw.trim()
    return when {
        value.contains("小风车") -> "小风车留资"
        value.contains("团购") || value.contains("小房子") -> "小房子团购"
        value.contains("不挂车") || value.contains("没挂车") || value.contains("无挂车") || value.contains("无入口") -> "没挂车/无入口"
        value.contains("小黄车") || value.isEmpty() -> "小黄车卖货"
        else -> value
    }
}

fun friendlyVoiceLabel(raw: String): String = raw.trim().ifEmpty { "未设置" }
