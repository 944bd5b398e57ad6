/*
 * Orders director TTS module items by their sortIndex in ascending order, for use wherever a
 * Comparator is expected.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

import kotlin.comparisons.compareValues

internal class DirectorTtsModuleItemSortIndexComparator : Comparator<DirectorTtsModuleItem> {
    override fun compare(first: DirectorTtsModuleItem, second: DirectorTtsModuleItem): Int {
        return compareValues(first.sortIndex, second.sortIndex)
    }
}
