/*
 * Maps a list index to the content type of the item at that index.
 */
package com.belnerel.liveassistant.ui.mine

class SupportChatScreenItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
