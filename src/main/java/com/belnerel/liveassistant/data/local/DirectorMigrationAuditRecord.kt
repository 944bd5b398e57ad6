/*
 * Holds one migration audit entry with its config id, source fingerprint and snapshot JSON, and
 * DirectorStage22Migration's audit result.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.migration.DirectorStage22Migration

data class DirectorMigrationAuditRecord(
    val id: String,
    val configId: String,
    val sourceFingerprint: String,
    val createdAt: Long,
    val sourceSnapshotJson: String,
    val audit: DirectorStage22Migration.Audit
)
