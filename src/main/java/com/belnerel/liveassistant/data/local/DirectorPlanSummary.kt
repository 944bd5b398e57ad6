/*
 * Snapshot of a generated director plan; the default values describe an empty plan.
 */
package com.belnerel.liveassistant.data.local

data class DirectorPlanSummary(
    val generatedAt: Long = 0L,
    val inputFingerprint: String = "",
    val primaryProductName: String = "",
    val productCount: Int = 0,
    val liveType: String = "",
    val audienceName: String = "",
    val assistantName: String = "",
    val platform: String = "",
    val entryRuleSummary: String = "",
    val strategySummary: String = ""
) {
    /**
     * Ready only with a positive timestamp, a non-blank fingerprint and primary product name, and
     * productCount above zero, so the defaults fail all four checks.
     */
    val isReady: Boolean
        get() = generatedAt > 0L && inputFingerprint.isNotBlank() && primaryProductName.isNotBlank() && productCount > 0
}
