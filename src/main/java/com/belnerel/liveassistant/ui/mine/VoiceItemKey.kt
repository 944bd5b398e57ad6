/*
 * Turns a per-voice key function into one keyed by list index, by looking each index up in items.
 */
package com.belnerel.liveassistant.ui.mine

import com.belnerel.liveassistant.data.local.ClonedVoice

internal class VoiceItemKey(
    private val key: (ClonedVoice) -> Any,
    private val items: List<ClonedVoice>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
