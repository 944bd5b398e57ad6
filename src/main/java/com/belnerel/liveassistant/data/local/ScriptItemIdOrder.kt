/*
 * Sorts audio cache entries in ascending scriptItemId order through compareValues, which places
 * null before any value.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheEntry
import java.util.Comparator

internal val scriptItemIdOrder: Comparator<FormalServerAudioCacheEntry> =
    Comparator { first, second -> compareValues(first.scriptItemId, second.scriptItemId) }
