/*
 * Enforces a 5 MiB cap on audio uploads; a null size passes, and a chunked upload is checked
 * against its running total.
 */
package com.belnerel.liveassistant.ui.mine

object CustomerAudioUploadPolicy {
    const val MAX_BYTES: Long = 5L * 1024L * 1024L
    const val TOO_LARGE_MESSAGE: String = "单个音频文件不能超过5MB，请压缩或拆分后重新上传。"

    fun requireAllowed(bytes: Long?) {
        if (bytes != null && bytes > MAX_BYTES) throw IllegalArgumentException(TOO_LARGE_MESSAGE)
    }

    fun checkedTotal(currentBytes: Long, nextChunkBytes: Int): Long {
        require(currentBytes >= 0L && nextChunkBytes >= 0)
        // For example, 5,000,000 bytes plus a 300,000-byte chunk gives 5,300,000, which is over
        // 5,242,880, so it throws.
        val total = currentBytes + nextChunkBytes
        requireAllowed(total)
        return total
    }
}
