/*
 * Removes downloaded audio files from disk for one session, or for every session that has an
 * expired record, and marks those records deleted in the store. Both the session directory and
 * each recorded path are canonicalized and must lie strictly inside the expected parent, so odd
 * ids or stored paths cannot reach files elsewhere. Counts of deleted, failed and skipped files
 * are returned and summed across sessions.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.data.local.SessionGeneratedAudioStore
import com.belnerel.liveassistant.domain.model.GeneratedAudioStatus

class SessionGeneratedAudioFileCleaner(
    private val store: SessionGeneratedAudioStore,
    private val filesDir: java.io.File,
) {
    data class Result(val deletedFiles: Int, val failedFiles: Int, val skippedFiles: Int)

    private companion object {
        const val SESSION_ROOT = "session_generated_audio"
    }

    /**
     * Delete all local audio files for [liveSessionId].
     * Only files under filesDir/session_generated_audio/<liveSessionId>/ are touched.
     */
    fun cleanupSession(liveSessionId: String): Result {
        // A blank id would resolve to the root directory itself, so it returns empty counts at
        // once.
        if (liveSessionId.isBlank()) return Result(0, 0, 0)
        // Canonical paths collapse ".." and links. For example, an id of "../x" resolves beside
        // the root, fails the prefix check, and touches nothing.
        val rootDir = java.io.File(filesDir, SESSION_ROOT).canonicalFile
        val sessionCanonical = java.io.File(rootDir, liveSessionId).canonicalFile
        // The separator suffix also rejects an id of ".", which resolves to the root itself.
        if (!sessionCanonical.path.startsWith(rootDir.path + java.io.File.separator)) {
            return Result(0, 0, 0)
        }
        var deleted = 0; var failed = 0; var skipped = 0

        val records = store.listBySession(liveSessionId)
        for (record in records) {
            // Both the partial and final paths are tried, and distinct stops a shared path from
            // being counted twice.
            val paths = listOf(record.localPartPath, record.localFilePath)
            .filter { it.isNotBlank() }.distinct()
            for (path in paths) {
                val file = runCatching { java.io.File(path).canonicalFile }.getOrNull()
                // Missing files and paths outside the session directory are counted as skipped,
                // not failed.
                if (file == null || !file.path.startsWith(sessionCanonical.path + java.io.File.separator) || !file.exists()) {
                    skipped++
                    continue
                }
                if (file.delete()) deleted++ else failed++
            }
            // The record is marked deleted even when some of its files could not be removed.
            if (record.status != GeneratedAudioStatus.DELETED) {
                store.markDeleted(record.generatedAudioId)
            }
        }
        // Remove empty session dir
        val sessionDir = sessionCanonical
        // listFiles is null when the directory does not exist, so it is also handled by this
        // branch.
        if (sessionDir.listFiles().isNullOrEmpty()) sessionDir.delete()
        return Result(deleted, failed, skipped)
    }

    /**
     * Sweep: clean up the sessions of records whose expiresAt has passed or that are already EXPIRED.
     */
    fun cleanupExpired(now: Long = System.currentTimeMillis()): Result {
        // A record qualifies by its expiry time or its status, and its whole session is then
        // cleaned, including records that are not yet expired.
        val expiredRecords = store.snapshot().filter { it.expiresAt <= now || it.status == GeneratedAudioStatus.EXPIRED }
        val sessionIds = expiredRecords.map { it.liveSessionId }.filter { it.isNotBlank() }.distinct()
        var totalDeleted = 0; var totalFailed = 0; var totalSkipped = 0
        for (sessionId in sessionIds) {
            val r = cleanupSession(sessionId)
            totalDeleted += r.deletedFiles
            totalFailed += r.failedFiles
            totalSkipped += r.skippedFiles
        }
        return Result(totalDeleted, totalFailed, totalSkipped)
    }
}
