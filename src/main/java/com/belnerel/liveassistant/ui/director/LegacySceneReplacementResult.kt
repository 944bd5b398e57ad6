/*
 * Pairs the resulting module item list with how many items were replaced.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

data class LegacySceneReplacementResult(
    val items: List<DirectorTtsModuleItem>,
    val replacedCount: Int,
)
