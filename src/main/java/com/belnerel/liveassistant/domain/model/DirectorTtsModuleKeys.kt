/*
 * Holds the string keys that tell director TTS modules apart; changing a value changes the key
 * that every user of the constant compares against.
 */
package com.belnerel.liveassistant.domain.model

object DirectorTtsModuleKeys {
    const val MIGRATION_PENDING = "migration_pending"
    const val WELCOME = "welcome"
    const val COLD_SCENE = "cold_scene"
    const val PRODUCT_EXPLAIN = "product_explain"
    const val FOLLOW = "follow"
    const val LIKE = "like"
    const val CLOSING_DEAL = "closing_deal"
    const val COMMENT_KEYWORD = "comment_keyword"
    const val COMMENT_LATEST = "comment_latest"
    const val FIXED_SCRIPT = "fixed_script"
    const val TIMED_BROADCAST = "timed_broadcast"
}
