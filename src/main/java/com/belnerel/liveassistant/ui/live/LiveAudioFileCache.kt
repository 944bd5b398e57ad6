package com.belnerel.liveassistant.ui.live

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Local files of live audio: downloaded fixed audio (keyed by a cache key) and formal assets (one
 * canonical file per config and item). Every file is written to a ".part" sibling first and
 * renamed when complete, so a ready path never points at half a download.
 */
object LiveAudioFileCache {
    /** Silence appended to a PCM WAV so the output buffer does not swallow the last syllable. */
    private const val PLAYBACK_TAIL_MS = 300

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** A non-blank path to a readable, non-empty file that is not an unfinished ".part". */
    fun isReadyLocalAudioFile(path: String?): Boolean {
        if (path.isNullOrBlank() || path.endsWith(".part")) return false
        val file = File(path)
        return file.isFile && file.canRead() && file.length() > 0L
    }

    /**
     * Downloads [audioUrl] once per [cacheKey]; a ready file for the key is reused without a
     * request. Returns the local path.
     */
    suspend fun cacheFixedAudio(
        context: Context,
        audioUrl: String,
        cacheKey: String,
        accessToken: String = "",
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            require(audioUrl.isNotBlank()) { "音频地址为空" }
            val target = File(File(context.filesDir, "live_audio_cache"), "${sha256(cacheKey)}.audio")
            if (isReadyLocalAudioFile(target.absolutePath)) return@runCatching target.absolutePath
            target.parentFile?.mkdirs()
            val request = Request.Builder().url(audioUrl)
                .apply { if (accessToken.isNotBlank()) header("Authorization", "Bearer $accessToken") }
                .get()
                .build()
            val part = File(target.path + ".part")
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) error("音频下载失败：${resp.code}")
                val body = resp.body ?: error("音频下载失败：无内容")
                part.outputStream().use { out -> body.byteStream().copyTo(out) }
            }
            if (part.length() <= 0L) {
                part.delete()
                error("音频下载失败：空文件")
            }
            if (!part.renameTo(target)) error("音频缓存写入失败")
            target.absolutePath
        }
    }

    /** The canonical location of a formal asset; the caller creates the folder. */
    fun formalAssetPath(context: Context, configId: String, itemId: String): String =
        File(File(File(context.filesDir, "formal_audio"), safeName(configId)), "${safeName(itemId)}.audio").absolutePath

    /**
     * Copies [sourceFilePath] to the canonical path of the item, unless it is already there or an
     * identical copy exists. The source is left in place; [removeVerifiedLegacyFormalDuplicate]
     * deletes it once nothing refers to it.
     */
    fun promoteFormalAsset(
        context: Context,
        configId: String,
        itemId: String,
        sourceFilePath: String,
    ): Result<String> = runCatching {
        require(isReadyLocalAudioFile(sourceFilePath)) { "源音频不可用" }
        val target = File(formalAssetPath(context, configId, itemId))
        val source = File(sourceFilePath)
        if (source.canonicalPath == target.canonicalPath) return@runCatching target.absolutePath
        if (sameContent(source, target)) return@runCatching target.absolutePath
        target.parentFile?.mkdirs()
        val part = File(target.path + ".part")
        source.copyTo(part, overwrite = true)
        if (!sameContent(source, part)) {
            part.delete()
            error("音频复制校验失败")
        }
        target.delete()
        if (!part.renameTo(target)) error("音频写入失败")
        target.absolutePath
    }

    /**
     * Deletes the legacy file only when the canonical one is ready and holds the same bytes, and
     * only inside the app's own files folder. Returns true when the file was removed.
     */
    fun removeVerifiedLegacyFormalDuplicate(context: Context, sourcePath: String, targetPath: String): Boolean {
        if (!isReadyLocalAudioFile(sourcePath) || !isReadyLocalAudioFile(targetPath)) return false
        val source = File(sourcePath)
        val target = File(targetPath)
        if (source.canonicalPath == target.canonicalPath) return false
        if (!source.canonicalPath.startsWith(context.filesDir.canonicalPath + File.separator)) return false
        if (!sameContent(source, target)) return false
        return source.delete()
    }

    /**
     * Appends [PLAYBACK_TAIL_MS] of silence to a 16-bit PCM WAV whose data chunk ends the file and
     * does not already end in that much silence. Other files are left untouched.
     */
    fun ensurePlaybackTail(path: String) {
        val file = File(path)
        if (!file.isFile) return
        RandomAccessFile(file, "rw").use { raf ->
            if (raf.length() < 44) return
            val header = ByteArray(12).also { raf.readFully(it) }
            if (String(header, 0, 4, Charsets.US_ASCII) != "RIFF" || String(header, 8, 4, Charsets.US_ASCII) != "WAVE") return
            var pos = 12L
            var channels = 0
            var sampleRate = 0
            var bits = 0
            while (pos + 8 <= raf.length()) {
                raf.seek(pos)
                val id = ByteArray(4).also { raf.readFully(it) }.toString(Charsets.US_ASCII)
                val size = Integer.reverseBytes(raf.readInt()).toLong() and 0xffffffffL
                if (id == "fmt ") {
                    raf.seek(pos + 10)
                    channels = java.lang.Short.reverseBytes(raf.readShort()).toInt()
                    sampleRate = Integer.reverseBytes(raf.readInt())
                    raf.seek(pos + 22)
                    bits = java.lang.Short.reverseBytes(raf.readShort()).toInt()
                } else if (id == "data") {
                    if (bits != 16 || channels <= 0 || sampleRate <= 0 || pos + 8 + size != raf.length()) return
                    val tailBytes = (sampleRate.toLong() * PLAYBACK_TAIL_MS / 1000) * channels * 2
                    if (size >= tailBytes) {
                        raf.seek(raf.length() - tailBytes)
                        val end = ByteArray(tailBytes.toInt()).also { raf.readFully(it) }
                        if (end.all { it == 0.toByte() }) return
                    }
                    raf.seek(raf.length())
                    raf.write(ByteArray(tailBytes.toInt()))
                    raf.seek(pos + 4)
                    raf.writeInt(Integer.reverseBytes((size + tailBytes).toInt()))
                    raf.seek(4)
                    raf.writeInt(Integer.reverseBytes((raf.length() - 8).toInt()))
                    return
                }
                pos += 8 + size + (size % 2)
            }
        }
    }

    private fun sameContent(a: File, b: File): Boolean =
        a.isFile && b.isFile && a.length() == b.length() && sha256(a) == sha256(b)

    /** Plain ids are kept readable; anything else becomes its hash, so no two ids share a file. */
    private fun safeName(value: String): String =
        value.takeIf { it.matches(Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*")) } ?: sha256(value)

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
