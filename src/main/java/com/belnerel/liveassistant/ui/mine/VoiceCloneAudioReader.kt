/*
 * Copies the audio behind a content URI into memory in 16 KB chunks. It rejects the audio if it
 * goes over 10 MB or ends under 1 KB.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream

fun readCloneAudioBytes(context: Context, uri: Uri): ByteArray {
    val input = context.contentResolver.openInputStream(uri)
        ?: error("无法读取所选录音")
    val output = ByteArrayOutputStream()
    var total = 0
    input.use { stream ->
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            total += read
            // The size is checked after each chunk, so reading stops as soon as the total passes
            // 10 MB.
            require(total <= 10 * 1024 * 1024) { "录音文件不能超过 10MB。" }
            output.write(buffer, 0, read)
        }
        require(total >= 1024) { "录音文件为空或过小。" }
    }
    return output.toByteArray()
}
