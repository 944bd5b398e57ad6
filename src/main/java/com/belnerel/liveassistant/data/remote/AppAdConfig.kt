/*
 * Holds one ad configuration as built by AppAdClient.fetch.
 */
package com.belnerel.liveassistant.data.remote

data class AppAdConfig(
    val enabled: Boolean,
    val type: String,          // "image" | "text"
    val imageUrl: String,
    val title: String,
    val subtitle: String,
    val action: String,        // 如 "copy_wechat"
    val actionValue: String,
    val showSeconds: Int,
) {
    /**
     * True for an image ad with a non-blank URL, or any ad with a non-blank title.
     */
    val hasContent get() = (type == "image" && imageUrl.isNotBlank()) || title.isNotBlank()
}
