/*
 * Swaps the caller's MediaPlayer for a new one that prepares the URL asynchronously and starts
 * when ready. Every player change goes back through onPlayerChange, including clearing it to null
 * on completion or error.
 */
package com.belnerel.liveassistant.ui.live

import android.media.MediaPlayer

fun playBackendAudio(
    url: String,
    currentPlayer: MediaPlayer?,
    onPlayerChange: (MediaPlayer?) -> Unit,
    onStatus: (String) -> Unit,
    onError: (String) -> Unit,
) {
    // Declared outside runCatching so that a failure after construction can still release the
    // partly set-up player.
    var created: MediaPlayer? = null
    runCatching {
        currentPlayer?.release()
        val player = MediaPlayer()
        created = player
        onPlayerChange(player)
        player.setDataSource(url)
        player.setOnPreparedListener { prepared ->
            prepared.start()
            onStatus("后端音频播放中")
        }
        player.setOnCompletionListener { completed ->
            completed.release()
            onPlayerChange(null)
            onStatus("后端音频播放完成")
        }
        player.setOnErrorListener { failed, _, _ ->
            failed.release()
            onPlayerChange(null)
            onError("播放后端音频失败")
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        player.prepareAsync()
        onStatus("后端音频已生成，正在准备播放")
    }.onFailure { throwable ->
        created?.let {
            it.release()
            onPlayerChange(null)
        }
        onError(throwable.message ?: "播放后端音频失败")
    }
}
