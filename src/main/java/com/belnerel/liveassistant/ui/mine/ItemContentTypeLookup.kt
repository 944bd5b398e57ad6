package com.belnerel.liveassistant.ui.mine

/**
 * Maps a list index to the content type of the item at that index in [items].
 */
internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
