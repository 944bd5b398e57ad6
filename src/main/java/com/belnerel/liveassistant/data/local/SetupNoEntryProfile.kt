/*
 * Holds the setup text fields, all defaulting to empty, plus a list of quick tags.
 */
package com.belnerel.liveassistant.data.local

data class SetupNoEntryProfile(
    val topic: String = "",
    val mainContent: String = "",
    val coreHighlights: String = "",
    val interactionDirection: String = "",
    val avoidTopics: String = "",
    val quickTags: List<String> = emptyList()
)
