package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

/**
 * 待确认的固定音频候选。
 */
data class FixedAudioConfirmEntry(
    val item: DirectorTtsModuleItem,
    val moduleKey: String,
    val editableText: String,
)
