/*
 * Cleans and checks user-typed handles, normalizing first so null, spaces and a leading "@" are
 * tolerated.
 */
package com.belnerel.liveassistant.domain.quickstart

object TikTokHandle {
    fun normalize(raw: String?): String {
        val trimmed = raw?.trim().orEmpty()
        // Only one "@" is stripped, then spaces: " @ abc " gives "abc", while "@@x" gives "@x".
        return if (trimmed.startsWith("@")) trimmed.removePrefix("@").trim() else trimmed
    }

    fun isValid(handle: String?): Boolean {
        val h = normalize(handle)
        if (h.isBlank()) return false
        // This check is needed because the final character test would accept "tiktok.com".
        if (h.contains("://") || h.contains("tiktok.com")) return false
        if (h.contains('/') || h.contains(' ')) return false
        return h.all { it.isLetterOrDigit() || it == '.' || it == '_' }
    }

    fun friendlyError(handle: String?): String =
        when {
            normalize(handle).isBlank() -> ""
            !isValid(handle) -> ""
            else -> ""
        }
}
