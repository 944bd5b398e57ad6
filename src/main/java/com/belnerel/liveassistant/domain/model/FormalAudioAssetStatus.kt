/*
 * Lists five coarse states of a formal audio asset, beginning with NONE.
 */
package com.belnerel.liveassistant.domain.model

enum class FormalAudioAssetStatus {
    NONE,
    GENERATED,
    DOWNLOADED,
    VERIFIED,
    FAILED,
}
