/*
 * Records microphone audio into a uniquely named AAC file in the app cache, one recording at a
 * time. start drops any earlier recording before it opens a new file. stop finishes the recording
 * and returns the file only if it is larger than 1 KB, and cancel deletes the file. The recorder
 * and output fields are set together only after start succeeds.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.media.MediaRecorder
import java.io.File
import java.util.UUID

class VoiceCloneRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var output: File? = null

    @Suppress("DEPRECATION")
    fun start() {
        release(deleteOutput = true)
        val file = File(context.cacheDir, "voice_clone_${UUID.randomUUID()}.m4a")
        val nextRecorder = MediaRecorder()
        try {
            nextRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            nextRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            nextRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            nextRecorder.setAudioEncodingBitRate(128_000)
            nextRecorder.setAudioSamplingRate(44_100)
            nextRecorder.setOutputFile(file.absolutePath)
            nextRecorder.prepare()
            nextRecorder.start()
        } catch (e: Throwable) {
            // If setup fails, the half-built recorder and its file are dropped and the error is
            // rethrown. Both fields stay null.
            runCatching { nextRecorder.release() }
            file.delete()
            throw e
        }
        recorder = nextRecorder
        output = file
    }

    fun stop(): File? {
        val file = output
        // Errors from stopping are swallowed, and the size check below decides whether the file is
        // kept.
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        output = null
        // Recordings of 1 KB or less are treated as empty and discarded.
        if (file == null || !file.exists() || file.length() <= 1024) {
            file?.delete()
            return null
        }
        return file
    }

    fun cancel() = release(deleteOutput = true)

    private fun release(deleteOutput: Boolean) {
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        if (deleteOutput) output?.delete()
        output = null
    }
}
