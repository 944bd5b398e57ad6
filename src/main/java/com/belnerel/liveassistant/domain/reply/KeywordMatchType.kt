/*
 * The ways a keyword lookup can end, each with display text.
 */
package com.belnerel.liveassistant.domain.reply

enum class KeywordMatchType(val text: String) {
    CONTAINS("包含匹配"),
    EXACT("完全匹配"),
    SHORT_PROTECTED("短词保护"),
    NONE("未命中")
}
