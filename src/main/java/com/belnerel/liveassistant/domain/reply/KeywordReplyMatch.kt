/*
 * Outcome of routing one comment to a keyword reply; a miss has empty keyword and reply text and a
 * null item.
 */
package com.belnerel.liveassistant.domain.reply

import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

data class KeywordReplyMatch(
    val matched: Boolean,
    val matchType: KeywordMatchType,
    val keyword: String = "",
    val item: DirectorTtsModuleItem? = null,
    val replyText: String = "",
    val reason: String = ""
)
