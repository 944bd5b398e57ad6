package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import java.util.UUID

/**
 * A new script item: a fixed-audio item for a fixed-audio module (its audio generated later),
 * otherwise an item spoken by full TTS.
 */
internal fun buildNewScriptItem(text: String, sortIndex: Int, isFixedAudioModule: Boolean): DirectorTtsModuleItem =
    DirectorTtsModuleItem(
        id = UUID.randomUUID().toString(),
        mode = if (isFixedAudioModule) DirectorTtsItemMode.FIXED_AUDIO else DirectorTtsItemMode.FULL_TTS,
        text = text,
        templateText = if (isFixedAudioModule) "" else text,
        sortIndex = sortIndex,
    )
