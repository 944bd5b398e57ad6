/*
 * Immutable record of one config operation's progress: which sub-steps finished, its copy ID map,
 * status and last error.
 */
package com.belnerel.liveassistant.data.local

/**
 * Defaults give a RUNNING journal with blank IDs, no completed sub-steps and an empty map; every
 * property is val, so changes need copy().
 */
data class ConfigOperationJournal(
    val operationId: String,
    val type: ConfigOperationType,
    val sourceConfigId: String = "",
    val targetConfigId: String = "",
    val completedSubSteps: Set<String> = emptySet(),
    val copyIdMap: ConfigCopyIdMap = ConfigCopyIdMap(),
    val status: ConfigOperationStatus = ConfigOperationStatus.RUNNING,
    val lastError: String = "",
)
