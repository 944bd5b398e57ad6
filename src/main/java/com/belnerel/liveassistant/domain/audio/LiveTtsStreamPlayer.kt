package com.belnerel.liveassistant.domain.audio

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Streams backend TTS (POST `{baseUrl}/tts/stream`, answered with raw 16-bit mono PCM at
 * [SAMPLE_RATE_HZ]) into a [StreamingPcmOutput] while it arrives. One utterance plays at a time;
 * requestStop blocks further playback until resetStop.
 */
object LiveTtsStreamPlayer {
    const val SAMPLE_RATE_HZ = 24_000

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    private val stopRequested = AtomicBoolean(false)
    @Volatile private var activeCall: Call? = null
    @Volatile private var activeOutput: StreamingPcmOutput? = null
    @Volatile private var interrupted = false
    @Volatile private var interruptSignal: CompletableDeferred<Unit>? = null
    @Volatile private var volume = 1f

    /**
     * Plays one utterance to its audible end. onFinished or onError is called exactly once unless
     * the coroutine is cancelled; an interruption reports an error.
     */
    suspend fun playManaged(
        baseUrl: String,
        token: String,
        voiceId: String,
        text: String,
        scene: String,
        speed: Float,
        pitch: Float,
        requestId: String,
        onAudioPlaybackStarted: () -> Unit,
        onFinished: () -> Unit,
        onError: (String) -> Unit,
    ) {
        if (stopRequested.get()) {
            onError("播报已停止")
            return
        }
        interrupted = false
        val signal = CompletableDeferred<Unit>().also { interruptSignal = it }
        val output = withContext(Dispatchers.IO) {
            StreamingPcmOutput(VoiceSignature("backend", voiceId, rate = speed, pitch = pitch, sampleRateHz = SAMPLE_RATE_HZ))
        }
        output.setVolume(volume)
        activeOutput = output
        try {
            var firstChunkAt = 0L
            val totalBytes = stream(baseUrl, token, voiceId, text, scene, speed, pitch, requestId) { chunk ->
                output.enqueuePcm(chunk)
                if (firstChunkAt == 0L) {
                    firstChunkAt = System.currentTimeMillis()
                    onAudioPlaybackStarted()
                }
            }
            // The output has no drain signal, so the wait lasts as long as the audio received.
            val audioMs = totalBytes * 1000L / (2L * SAMPLE_RATE_HZ)
            val remaining = firstChunkAt + audioMs - System.currentTimeMillis()
            if (remaining > 0 && !interrupted) withTimeoutOrNull(remaining) { signal.await() }
            if (interrupted) onError("播报被打断") else onFinished()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            onError(if (interrupted || stopRequested.get()) "播报被打断" else t.message ?: "流式播报失败")
        } finally {
            activeOutput = null
            output.close()
        }
    }

    /**
     * Synthesizes the whole text through the same stream and writes it as a PCM WAV file; used
     * where the audio must exist before it plays.
     */
    suspend fun synthesizeToWav(
        baseUrl: String,
        token: String,
        voiceId: String,
        text: String,
        scene: String,
        speed: Float,
        pitch: Float,
        requestId: String,
        target: File,
    ): String {
        target.parentFile?.mkdirs()
        val part = File(target.path + ".part")
        RandomAccessFile(part, "rw").use { raf ->
            raf.setLength(0)
            raf.write(ByteArray(44))
            val total = stream(baseUrl, token, voiceId, text, scene, speed, pitch, requestId) { raf.write(it) }
            if (total <= 0L) error("克隆音色合成失败：无音频")
            raf.seek(0)
            raf.write(wavHeader(total))
        }
        target.delete()
        if (!part.renameTo(target)) error("克隆音色写入失败")
        return target.absolutePath
    }

    /** The output level of streamed speech, the utterance now playing included. */
    fun setVolume(level: Float) {
        volume = level
        activeOutput?.setVolume(level)
    }

    /** Ends the utterance now playing; the next playManaged plays normally. */
    fun interruptCurrent() {
        interrupted = true
        interruptSignal?.complete(Unit)
        activeCall?.cancel()
        activeOutput?.close()
    }

    fun requestStop() {
        stopRequested.set(true)
        interruptCurrent()
    }

    fun resetStop() {
        stopRequested.set(false)
    }

    @OptIn(InternalCoroutinesApi::class)
    private suspend fun stream(
        baseUrl: String,
        token: String,
        voiceId: String,
        text: String,
        scene: String,
        speed: Float,
        pitch: Float,
        requestId: String,
        onChunk: (ByteArray) -> Unit,
    ): Long {
        require(baseUrl.isNotBlank() && text.isNotBlank()) { "流式播报参数不完整" }
        val body = JSONObject()
            .put("requestId", requestId)
            .put("text", text)
            .put("voice", voiceId)
            .put("scene", scene)
            .put("speed", speed.toDouble())
            .put("pitch", pitch.toDouble())
            .put("format", "pcm_s16le")
            .put("sampleRate", SAMPLE_RATE_HZ)
            .toString()
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/tts/stream")
            .apply { if (token.isNotBlank()) header("Authorization", "Bearer $token") }
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val call = http.newCall(request)
        activeCall = call
        val cancelHook = coroutineContext[Job]?.invokeOnCompletion(onCancelling = true) { call.cancel() }
        try {
            return withContext(Dispatchers.IO) {
                call.execute().use { resp ->
                    if (!resp.isSuccessful) error("流式播报失败：${resp.code}")
                    val source = resp.body?.byteStream() ?: error("流式播报失败：无内容")
                    val buffer = ByteArray(4096)
                    var carry: Byte? = null
                    var total = 0L
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        // Chunks are cut on whole 16-bit samples; an odd byte waits for the next read.
                        val joined = if (carry != null) byteArrayOf(carry!!) + buffer.copyOf(read) else buffer.copyOf(read)
                        val even = joined.size - joined.size % 2
                        carry = if (even < joined.size) joined[even] else null
                        if (even > 0) {
                            onChunk(joined.copyOf(even))
                            total += even
                        }
                    }
                    total
                }
            }
        } finally {
            cancelHook?.dispose()
            if (activeCall === call) activeCall = null
        }
    }

    private fun wavHeader(dataBytes: Long): ByteArray {
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt((36 + dataBytes).toInt()).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE_HZ).putInt(SAMPLE_RATE_HZ * 2).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(dataBytes.toInt())
        return header.array()
    }
}
