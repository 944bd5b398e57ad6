/*
 * Each scene carries a category string, so a category can be mapped back to its scene.
 */
package com.belnerel.liveassistant.domain.quickstart

enum class QuickStartSceneKey(
    val category: String,
) {
    CART(""),
    GROUP_BUY("小房子团购券"),
    LEAD(""),
    NO_ENTRY("没挂车/无入口"),
    ;

    companion object {
        /**
         * The first entry in declaration order wins, and unknown categories fall back to CART.
         */
        fun fromCategory(category: String): QuickStartSceneKey =
            entries.firstOrNull { it.category == category } ?: CART
    }
}
