/*
 * Holds a canonical speech pack item, its grouped items and one asset fingerprint string.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.SpeechPackItem

data class FormalAudioAssetGroup(
    val canonicalItem: SpeechPackItem,
    val items: List<SpeechPackItem>,
    val assetFingerprint: String,
)
