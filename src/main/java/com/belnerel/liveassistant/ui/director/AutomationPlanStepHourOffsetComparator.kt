/*
 * Orders automation plan steps by ascending hourOffset, for use in sorting.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.AutomationPlanStep

class AutomationPlanStepHourOffsetComparator : Comparator<AutomationPlanStep> {
    override fun compare(a: AutomationPlanStep, b: AutomationPlanStep): Int {
        // Equal offsets give 0, so a stable sort keeps their original relative order.
        return compareValues(a.hourOffset, b.hourOffset)
    }
}
