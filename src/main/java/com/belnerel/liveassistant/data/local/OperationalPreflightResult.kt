/*
 * Holds preflight outcomes. Readiness depends only on failures, so an empty result is ready.
 */
package com.belnerel.liveassistant.data.local

data class OperationalPreflightResult(
    val passed: Set<OperationalPreflightCheck>,
    val failures: Map<OperationalPreflightCheck, String>
) {
    val ready: Boolean get() = failures.isEmpty()
}
