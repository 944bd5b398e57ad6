/*
 * Lists nine manifest asset states; FormalAudioAssetManifestItem defaults to PENDING.
 */
package com.belnerel.liveassistant.domain.model

enum class FormalAudioManifestAssetStatus {
    PENDING,
    GENERATING,
    GENERATED,
    DOWNLOADING,
    DOWNLOADED,
    VERIFYING,
    VERIFIED,
    FAILED,
    STALE,
}
