/*
 * Lists appearance choices with display labels, and fromStorage maps a stored name back, giving
 * FOLLOW_SYSTEM for null or unknown text.
 */
package com.belnerel.liveassistant.data.local

enum class AppAppearanceMode(val label: String) {
    FOLLOW_SYSTEM("跟随系统"),
    LIGHT("浅色"),
    DARK("深色");

    companion object {
        fun fromStorage(raw: String?): AppAppearanceMode {
            return entries.firstOrNull { it.name == raw } ?: FOLLOW_SYSTEM
        }
    }
}
