/*
 * Plays WAV bytes through MediaPlayer by writing them to a uniquely named cache file, and reports
 * the outcome through onDone. Each play first calls release, which stops the previous player,
 * deletes its file and increments playbackToken, so only one preview plays at a time. A delayed
 * completion callback compares its captured token with playbackToken and does nothing if a newer
 * play or release came in between. Bundled voice previews are read from assets and go through the
 * same path.
 */
package com.belnerel.liveassistant.ui.common

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.belnerel.liveassistant.ui.live.LiveAudioFileCache
import java.io.File
import java.util.UUID

class TemporaryAudioPreviewPlayer(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null
    private var cacheFile: File? = null
    private var playbackToken: Long = 0L

    fun play(
        bytes: ByteArray,
        onDone: (Boolean) -> Unit,
        speed: Float = 1f,
        pitch: Float = 1f
    ) {
        release()
        // Captured after release has incremented the counter, so it matches playbackToken only
        // until the next play or release.
        val token = playbackToken
        val file = File(context.cacheDir, "tts_preview_${UUID.randomUUID()}.wav")
        runCatching {
            file.writeBytes(bytes)
            LiveAudioFileCache.ensurePlaybackTail(file.absolutePath)
            cacheFile = file
            val player = MediaPlayer()
            mediaPlayer = player
            player.setDataSource(file.absolutePath)
            player.setOnPreparedListener { prepared ->
                runCatching {
                    // Speed and pitch are clamped to 0.5–2.0, so 3.0 becomes 2.0; if setting the
                    // params throws, playback still starts at the default rate.
                    prepared.playbackParams = prepared.playbackParams
                        .setSpeed(speed.coerceIn(0.5f, 2.0f))
                        .setPitch(pitch.coerceIn(0.5f, 2.0f))
                }
                prepared.start()
            }
            player.setOnCompletionListener {
                // Releasing and reporting success waits 1200 ms after completion.
                mainHandler.postDelayed({
                    // Skip if another playback was started or released in the meantime
                    if (token == playbackToken) {
                        player.release()
                        onDone(true)
                    }
                }, 1200L)
            }
            player.setOnErrorListener { _, _, _ ->
                player.release()
                onDone(false)
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            player.prepareAsync()
        }.onFailure {
            release()
            onDone(false)
        }
    }

    fun playBundledVoicePreview(
        voiceId: String,
        onDone: (Boolean) -> Unit,
        speed: Float = 1f,
        pitch: Float = 1f
    ) {
        val bytes = runCatching {
            // Spaces become underscores, so "Warm Voice" loads voice_previews/Warm_Voice.wav; a
            // missing asset yields null and onDone(false).
            context.assets.open("voice_previews/${voiceId.replace(" ", "_")}.wav")
                .use { stream -> stream.readBytes() }
        }.getOrNull()
        if (bytes != null) {
            play(bytes, onDone, speed, pitch)
        } else {
            onDone(false)
        }
    }

    fun release() {
        playbackToken += 1L
        // Stop and release are wrapped separately, so a throwing stop still lets release run.
        runCatching { mediaPlayer?.stop() }
        runCatching { mediaPlayer?.release() }
        mediaPlayer = null
        cacheFile?.delete()
        cacheFile = null
    }
}
