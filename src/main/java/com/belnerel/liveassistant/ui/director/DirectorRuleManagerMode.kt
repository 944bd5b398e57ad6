/*
 * Two rule manager modes: one for keyword rules, one for ignore rules.
 */
package com.belnerel.liveassistant.ui.director

enum class DirectorRuleManagerMode {
    KEYWORD,
    IGNORE
}
