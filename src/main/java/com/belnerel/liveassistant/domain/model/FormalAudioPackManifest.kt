/*
 * Describes a speech audio pack for one config and speaker as a list of per-asset manifest items,
 * and derives its progress counts from those items' statuses on every read.
 */
package com.belnerel.liveassistant.domain.model

data class FormalAudioPackManifest(
    val configId: String,
    val speechPackId: String,
    val speechPackVersion: String,
    val currentSpeakerId: String,
    val provider: String,
    val voiceVersion: String,
    val assets: List<FormalAudioAssetManifestItem>,
    val packStatus: FormalAudioPackStatus = FormalAudioPackStatus.NOT_STARTED,
    val createdAt: Long,
    val updatedAt: Long,
    val lastError: String = ""
) {
    val expectedUniqueCount: Int
        get() = assets.size

    val verifiedUniqueCount: Int
        get() = assets.count { it.status == FormalAudioManifestAssetStatus.VERIFIED }

    val failedCount: Int
        get() = assets.count { it.status == FormalAudioManifestAssetStatus.FAILED }

    /**
     * Counts every status from PENDING through VERIFYING, plus STALE, as pending; VERIFIED and
     * FAILED have their own counts, and any status outside these groups is in none of them.
     */
    val pendingCount: Int
        get() = assets.count {
            it.status in setOf(
                FormalAudioManifestAssetStatus.PENDING,
                FormalAudioManifestAssetStatus.GENERATING,
                FormalAudioManifestAssetStatus.GENERATED,
                FormalAudioManifestAssetStatus.DOWNLOADING,
                FormalAudioManifestAssetStatus.DOWNLOADED,
                FormalAudioManifestAssetStatus.VERIFYING,
                FormalAudioManifestAssetStatus.STALE
            )
        }
}
