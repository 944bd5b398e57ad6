/*
 * Plays mono 16-bit PCM that arrives in pieces. Any thread can enqueue chunks, and one writer
 * thread drains them in order into a streaming AudioTrack, which starts playing in the
 * constructor. The running flag is shared by callers, the writer loop and close(): once it is
 * cleared, new chunks are dropped and the writer exits.
 */
package com.belnerel.liveassistant.domain.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/** 把增量PCM按顺序送入AudioTrack。 */
class StreamingPcmOutput(private val voice: VoiceSignature) : AutoCloseable {
    private val running = AtomicBoolean(true)
    private val queue = LinkedBlockingQueue<ByteArray>()
    private val audioTrack: AudioTrack
    private val writer: Thread

    init {
        require(voice.audioFormat == "pcm_s16le") { "播放队列只接受 PCM 16-bit 数据" }
        val rawMinimumBuffer = AudioTrack.getMinBufferSize(
            voice.sampleRateHz,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // Raises the buffer to at least 4096 bytes, which also replaces a negative error code from
        // getMinBufferSize. The track gets three times that, e.g. 12288 bytes.
        val minimumBufferSize = rawMinimumBuffer.coerceAtLeast(4096)
        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(voice.sampleRateHz)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(minimumBufferSize * 3)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        audioTrack.play()
        writer = Thread(::writeLoop, "boss-live-pcm-output").also { it.start() }
    }

    fun enqueuePcm(bytes: ByteArray) {
        if (bytes.isEmpty() || !running.get()) return
        queue.put(bytes)
    }

    /**
     * Drops only chunks the writer has not taken yet; a chunk already being written plays to its
     * end.
     */
    fun clearPending() { queue.clear() }

    /** 0 silences the track, 1 is full level. */
    fun setVolume(level: Float) { runCatching { audioTrack.setVolume(level) } }

    private fun writeLoop() {
        while (running.get()) {
            // take() blocks until a chunk arrives. The interrupt from close() makes it throw,
            // which is swallowed, so the loop rechecks running and exits.
            val chunk = runCatching { queue.take() }.getOrNull() ?: continue
            var offset = 0
            while (running.get() && offset < chunk.size) {
                val written = audioTrack.write(chunk, offset, chunk.size - offset, AudioTrack.WRITE_BLOCKING)
                // A zero or negative result from write abandons the rest of this chunk instead of
                // retrying it.
                if (written <= 0) break
                offset += written
            }
        }
    }

    override fun close() {
        // Only the first call tears down; any later call returns at once.
        if (!running.compareAndSet(true, false)) return
        queue.clear()
        writer.interrupt()
        runCatching { audioTrack.pause() }
        runCatching { audioTrack.flush() }
        runCatching { audioTrack.release() }
    }
}
