/*
 * Turns a per-voice content-type function into one keyed by list index, by looking each index up
 * in items.
 */
package com.belnerel.liveassistant.ui.mine

import com.belnerel.liveassistant.data.local.ClonedVoice

internal class VoiceItemContentType(
    private val contentType: (ClonedVoice) -> Any?,
    private val items: List<ClonedVoice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
