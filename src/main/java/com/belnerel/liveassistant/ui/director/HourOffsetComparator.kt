/*
 * Orders automation plan steps by ascending hour offset, for use wherever steps are sorted.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.AutomationPlanStep

import java.util.Comparator

import kotlin.comparisons.compareValues

class HourOffsetComparator : Comparator<AutomationPlanStep> {
    /**
     * Equal offsets return 0, so a stable sort keeps such steps in their incoming order.
     */
    override fun compare(o1: AutomationPlanStep, o2: AutomationPlanStep): Int = compareValues(o1.hourOffset, o2.hourOffset)
}
