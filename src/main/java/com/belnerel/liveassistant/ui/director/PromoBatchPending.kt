package com.belnerel.liveassistant.ui.director

/**
 * 批量处理中待确认的推广候选。
 */
data class PromoBatchPending(
    val fileName: String,
    val contentBase64: String,
    val managementLabel: String,
    val text: String = "",
)
