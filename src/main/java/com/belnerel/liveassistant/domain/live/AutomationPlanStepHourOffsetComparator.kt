/*
 * Orders automation plan steps by ascending hourOffset, so smaller offsets sort first.
 */
package com.belnerel.liveassistant.domain.live

import com.belnerel.liveassistant.data.local.AutomationPlanStep

internal class AutomationPlanStepHourOffsetComparator : Comparator<AutomationPlanStep> {
    /**
     * compareValues avoids subtraction overflow, and a null offset, if the type allows one, sorts
     * first.
     */
    override fun compare(a: AutomationPlanStep, b: AutomationPlanStep): Int = compareValues(a.hourOffset, b.hourOffset)
}
