package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.net.Uri

/** Reads a picked URI into bytes. See [readCloneAudioBytes]. */
internal suspend fun readCloneBytes(context: Context, uri: Uri): ByteArray? =
    readCloneAudioBytes(context, uri)
