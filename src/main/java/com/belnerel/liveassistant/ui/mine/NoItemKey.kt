package com.belnerel.liveassistant.ui.mine

/**
 * Default per-item lambda for list items; always yields null.
 */
internal val NoItemKey: (Any?) -> Any? = { null }
