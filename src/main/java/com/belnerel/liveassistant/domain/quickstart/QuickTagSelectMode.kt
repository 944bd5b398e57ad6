/*
 * Chooses whether a tag field takes one tag or collects several.
 */
package com.belnerel.liveassistant.domain.quickstart

enum class QuickTagSelectMode {
    SINGLE,
    MULTI,
}
