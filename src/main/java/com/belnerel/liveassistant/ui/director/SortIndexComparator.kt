/*
 * Orders cold-scene TTS module items by ascending sortIndex; equal indexes compare as zero.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

private class SortIndexComparator : Comparator<DirectorTtsModuleItem> {
    override fun compare(a: DirectorTtsModuleItem, b: DirectorTtsModuleItem): Int =
        compareValues(a.sortIndex, b.sortIndex)
}
