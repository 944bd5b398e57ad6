package com.belnerel.liveassistant.domain.export

/**
 * Text file that belongs to an exported config package.
 */
data class ConfigPackageTextFile(
    val path: String,
    val title: String,
    val content: String
) {
    /**
     * Counts only lines with visible text; blank or whitespace-only lines are skipped.
     */
    val lineCount: Int
        get() = content.lines().count { it.trim().isNotBlank() }
}
