/*
 * Holds one support message; mediaType and mediaId default to empty strings.
 */
package com.belnerel.liveassistant.data.remote

data class BossSupportMessage(
    val id: String,
    val sender: String,
    val content: String,
    val at: Long,
    val mediaType: String = "",
    val mediaId: String = "",
)
