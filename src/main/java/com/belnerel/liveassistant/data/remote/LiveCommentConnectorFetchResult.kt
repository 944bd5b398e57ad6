/*
 * Holds one connector fetch outcome: success flag, raw payload, status code and message.
 */
package com.belnerel.liveassistant.data.remote

data class LiveCommentConnectorFetchResult(
    val success: Boolean,
    val payload: String = "",
    val statusCode: Int = 0,
    val message: String = ""
)
