package com.belnerel.liveassistant.data.local

/**
 * Snapshot of the unified-config 统一配置 migration.
 *
 * `oldToNewConfigIdMap` maps old config ids to their new ids.
 *
 * `completedSubSteps` records the migration sub-steps already finished.
 */
data class UnifiedConfigMigrationState(
    val migrationVersion: Int = 1,
    val status: UnifiedMigrationStatus = UnifiedMigrationStatus.NOT_STARTED,
    val oldToNewConfigIdMap: Map<String, String> = emptyMap(),
    val completedSubSteps: Set<String> = emptySet(),
    val lastError: String = "",
    val startedAt: Long = 0L,
    val completedAt: Long = 0L,
)
