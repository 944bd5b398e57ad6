package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig

/**
 * Pairs a confirmation block's title and hint with a nullable TTS module and its key.
 */
data class FixedAudioConfirmBlock(
    val title: String,
    val hint: String,
    val module: DirectorTtsModuleConfig?,
    val moduleKey: String
)
