/*
 * Binds a context and Uri so their audio bytes load later through one suspending call.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.net.Uri

internal class CloneAudioBytesLoader(
    private val context: Context,
    private val uri: Uri
) {
    suspend fun load(): ByteArray = readCloneAudioBytes(context, uri)
}
