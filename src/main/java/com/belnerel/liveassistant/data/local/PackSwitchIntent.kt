/*
 * Plain value pair of a pack id and state string, both defaulting to empty.
 */
package com.belnerel.liveassistant.data.local

data class PackSwitchIntent(
    val packId: String = "",
    val state: String = ""
)
