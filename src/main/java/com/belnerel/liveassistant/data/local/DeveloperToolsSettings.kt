/*
 * Holds a developer-mode switch, off by default, and an admin token.
 */
package com.belnerel.liveassistant.data.local

data class DeveloperToolsSettings(
    val developerMode: Boolean = false,
    val adminToken: String = ""
)
