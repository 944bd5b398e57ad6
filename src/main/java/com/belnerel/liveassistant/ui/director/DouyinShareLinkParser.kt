package com.belnerel.liveassistant.ui.director

import java.net.URI

object DouyinShareLinkParser {
    private val allowedRoots = listOf(
        "douyin.com",
        "iesdouyin.com",
        "amemv.com",
        "snssdk.com"
    )

    private val urlRegex = Regex(
        "(?i)(?:https?://)?(?:[a-z0-9-]+\\.)*(?:douyin\\.com|iesdouyin\\.com|amemv\\.com|snssdk\\.com)(?:/[^\\s\\\"'<>，。；;]*)?"
    )

    private val trailingPunctuation = setOf(
        ',', '.', ';', ':', '!', '?', ')', ']', '}', '，', '。', '；', '：', '！', '？', '）', '】', '》'
    )

    fun extractFirstDouyinUrl(text: String): String {
        val normalized = normalizeCopiedText(text)
        return urlRegex.findAll(normalized)
            .map { sanitize(it.value) }
            .map { normalizeUrl(it) }
            .firstOrNull { isDouyinUrl(it) }
            .orEmpty()
    }

    fun isDouyinUrl(value: String): Boolean {
        val normalized = normalizeUrl(value)
        // A value that URI cannot parse yields an empty host, which matches no root.
        val host = runCatching { URI(normalized).host.orEmpty().lowercase() }.getOrDefault("")
        return isDouyinHost(host)
    }

    fun isDouyinHost(host: String): Boolean {
        val cleanHost = host.trim().trimEnd('.').lowercase()
        // Matches a root exactly or as a dot-prefixed suffix, so v.douyin.com passes but
        // notdouyin.com fails; a trailing dot and surrounding spaces are dropped first.
        return allowedRoots.any { root ->
            cleanHost == root || cleanHost.endsWith(".$root")
        }
    }

    private fun normalizeCopiedText(value: String): String {
        return value
            .replace("\\/", "/")
            .replace('：', ':')
            .replace('／', '/')
            .replace("\u200B", "")
            .replace("\u200C", "")
            .replace("\u200D", "")
            .replace("\uFEFF", "")
    }

    private fun normalizeUrl(value: String): String {
        val trimmed = value.trim()
        return if (trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) {
            trimmed
        } else {
            "https://$trimmed"
        }
    }

    private fun sanitize(value: String): String {
        val trimmed = value.trim()
        var end = trimmed.length
        // For example, "v.douyin.com/abc/）。" loses both closing marks and leaves
        // "v.douyin.com/abc/".
        while (end > 0 && trimmed[end - 1] in trailingPunctuation) {
            end -= 1
        }
        return trimmed.substring(0, end)
    }
}
