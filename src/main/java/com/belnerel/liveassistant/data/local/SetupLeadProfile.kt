/*
 * Holds a draft's lead-profile texts as plain strings plus quick tags, all defaulting to empty so
 * it can be built with no arguments.
 */
package com.belnerel.liveassistant.data.local

data class SetupLeadProfile(
    val serviceName: String = "",
    val targetAudience: String = "",
    val coreBenefits: String = "",
    val userGets: String = "",
    val entryDescription: String = "",
    val submittedInfo: String = "",
    val followUpDescription: String = "",
    val quickTags: List<String> = emptyList()
)
