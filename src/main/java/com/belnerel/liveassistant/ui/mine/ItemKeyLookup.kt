package com.belnerel.liveassistant.ui.mine

/**
 * Maps a list index to the key of the item at that index in [items].
 */
internal class ItemKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or this throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
