package com.belnerel.liveassistant.ui.common

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.provider.OpenableColumns

// One preview at a time: starting another releases the one still playing.
private var previewPlayer: MediaPlayer? = null

/**
 * Plays a local audio file (a path, or a content/file uri) once. onDone gets true when playback
 * ran to the end and false when the file could not be played.
 */
fun playAudioFile(context: Context, path: String, onDone: (Boolean) -> Unit) {
    previewPlayer?.let { runCatching { it.release() } }
    previewPlayer = null
    runCatching {
        val player = MediaPlayer()
        previewPlayer = player
        // A uri without a scheme is read as a file path.
        player.setDataSource(context, Uri.parse(path))
        player.setOnPreparedListener { it.start() }
        player.setOnCompletionListener { completed ->
            completed.release()
            if (previewPlayer === completed) previewPlayer = null
            onDone(true)
        }
        player.setOnErrorListener { failed, _, _ ->
            failed.release()
            if (previewPlayer === failed) previewPlayer = null
            onDone(false)
            true
        }
        player.prepareAsync()
    }.onFailure {
        previewPlayer?.release()
        previewPlayer = null
        onDone(false)
    }
}

/** The picked file's display name, or fallback when the provider gives none. */
fun queryAudioDisplayName(context: Context, uri: Uri, fallback: String): String {
    val name = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()
    return name?.takeIf { it.isNotBlank() } ?: fallback
}
