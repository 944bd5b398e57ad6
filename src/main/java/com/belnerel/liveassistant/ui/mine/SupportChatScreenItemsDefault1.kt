package com.belnerel.liveassistant.ui.mine

// Default content type for list items: none.
object SupportChatScreenItemsDefault1 : (Any?) -> Nothing? {
    /**
     * A null content type places every item in one shared type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
