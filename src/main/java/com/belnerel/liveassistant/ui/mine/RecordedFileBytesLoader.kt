/*
 * Loads a file's entire contents in one blocking read, exposed as a suspend call.
 */
package com.belnerel.liveassistant.ui.mine

import java.io.File

private class RecordedFileBytesLoader(
    private val file: File
) {
    suspend fun load(): ByteArray = file.readBytes()
}
