/*
 * Holds total and used counts; remaining clamps at zero, so 3 total and 5 used gives 0.
 */
package com.belnerel.liveassistant.ui.mine

data class CloneQuota(val total: Int, val used: Int) {
    val remaining: Int get() = (total - used).coerceAtLeast(0)
}
