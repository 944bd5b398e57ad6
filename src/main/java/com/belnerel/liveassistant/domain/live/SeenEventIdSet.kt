package com.belnerel.liveassistant.domain.live

internal class SeenEventIdSet : LinkedHashSet<String>() {
    override fun add(element: String): Boolean {
        val r = super.add(element)
        // Keep at most 200 ids, dropping the oldest
        if (size > 200) remove(first())
        return r
    }
}
