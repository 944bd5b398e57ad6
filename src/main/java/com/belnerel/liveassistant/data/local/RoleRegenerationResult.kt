/*
 * Immutable value holding a configuration's role description, rule version and review flag.
 */
package com.belnerel.liveassistant.data.local

data class RoleRegenerationResult(
    val configId: String,
    val roleDescription: String,
    val roleRuleVersion: Int,
    val reviewInvalidated: Boolean
)
