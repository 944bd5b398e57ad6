/*
 * Immutable record of one role version: number, description, creation time, author.
 */
package com.belnerel.liveassistant.domain.model

data class DirectorRoleVersion(
    val version: Int,
    val description: String,
    val createdAt: Long,
    val createdBy: String = "本机用户"
)
