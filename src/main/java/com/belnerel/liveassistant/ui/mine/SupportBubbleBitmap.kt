/*
 * Downloads a support message's media over HTTP with the stored bearer token and decodes it into a
 * Compose ImageBitmap, downsampled by powers of two. Any exception, non-200 status or undecodable
 * data yields null through runCatching and getOrNull.
 */
package com.belnerel.liveassistant.ui.mine

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossSupportMessage
import java.net.HttpURLConnection
import java.net.URL

internal fun loadSupportBubbleBitmap(
    settings: BossBackendSettings,
    message: BossSupportMessage,
): ImageBitmap? = runCatching {
    val url = URL("${settings.baseUrl.trimEnd('/')}/account/support/media/${message.mediaId}")
    val conn = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 8000
        readTimeout = 20000
        setRequestProperty("Authorization", "Bearer ${settings.token}")
    }
    try {
        // The non-200 early return still runs the finally block, so the connection is
        // disconnected.
        if (conn.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
        val bytes = conn.inputStream.use { it.readBytes() }
        // This first pass only fills in outWidth and outHeight; it allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Double the sample size until both sides fit within 640 px.
        val src = maxOf(bounds.outWidth, bounds.outHeight)
        var inSample = 1
        // For example, a 3000x2000 image gives 3000, then 1500, then 750, then 375, so inSample
        // ends at 8 and the decode is about 375x250.
        while (src / inSample > 640 || bounds.outHeight / inSample > 640) {
            inSample *= 2
        }
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = inSample }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts)?.asImageBitmap()
    } finally {
        conn.disconnect()
    }
}.getOrNull()
