package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

/**
 * Ascending sortIndex; ties return 0, so stable sorts keep input order.
 */
internal class DirectorTtsModuleItemSortIndexComparator : Comparator<DirectorTtsModuleItem> {
    override fun compare(a: DirectorTtsModuleItem, b: DirectorTtsModuleItem): Int =
        compareValues(a.sortIndex, b.sortIndex)

}
