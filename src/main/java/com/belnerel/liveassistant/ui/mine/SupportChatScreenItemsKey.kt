/*
 * Turns an item-key function into an index lookup; the index must lie within items.
 */
package com.belnerel.liveassistant.ui.mine

class SupportChatScreenItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
