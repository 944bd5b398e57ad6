/*
 * Sorts manifest items in ascending speechItemId order through compareValues, which places null
 * before any value.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.FormalAudioAssetManifestItem
import java.util.Comparator

internal val speechItemIdOrder: Comparator<FormalAudioAssetManifestItem> =
    Comparator { first, second -> compareValues(first.speechItemId, second.speechItemId) }
