/*
 * Produces 16-bit mono WAV files from recorded audio, either by joining two clips or by cutting
 * silence from the start or end, and returns the new file's absolute path or null when nothing was
 * written. There are two routes. decodeToPcm decodes with MediaExtractor (and MediaCodec unless
 * the track is raw) into mono samples, which trimTrailingSilence shortens and writeWav saves into
 * outputDir. The trimWav functions instead parse the RIFF chunks of a 16-bit PCM file themselves
 * and write a shortened byte copy beside the input. Each public function catches exceptions and
 * returns null, and the object keeps no state between calls apart from its constants.
 */
package com.belnerel.liveassistant.ui.live

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max

/**
 * Holds only constants and stateless helpers, so any public function can be called on its own and
 * in any order.
 */
object AudioMergeUtil {

    /**
     * Absolute sample value that trimTrailingSilence counts as loud when above it. It applies only
     * to decoded PCM; the byte-level WAV routines derive their own thresholds.
     */
    private const val SILENCE_THRESHOLD = 300
    private const val SILENCE_WINDOW_MS = 250
    /**
     * Farthest distance back from the end that a trailing-silence search looks. At 16000 Hz mono
     * this is 40000 samples, or 80000 data bytes in the WAV routines.
     */
    private const val MAX_TRIM_SECONDS = 2.5

    /**
     * 将前段音频（去尾静音）与后段音频拼成一段 WAV。
     */
    fun mergeWithTrimmedLeadingSilence(
        prefixFile: File,
        suffixFile: File,
        outputDir: File
    ): String? {
        return try {
            val prefix = decodeToPcm(prefixFile) ?: return null
            val suffix = decodeToPcm(suffixFile) ?: return null
            // Sample rates are not converted, so clips with different rates cannot be joined and
            // the call returns null.
            if (prefix.first != suffix.first) return null
            val sampleRate = prefix.first
            // Only the first clip's trailing silence is cut, and trimmedSuffix holds that
            // shortened first clip. The second clip is appended whole after it.
            val trimmedSuffix = trimTrailingSilence(prefix.second, sampleRate)
            // For example, a trimmed first clip of 30000 samples and a second clip of 16000 give a
            // 46000-sample result.
            val merged = ShortArray(trimmedSuffix.size + suffix.second.size)
            System.arraycopy(trimmedSuffix, 0, merged, 0, trimmedSuffix.size)
            System.arraycopy(suffix.second, 0, merged, trimmedSuffix.size, suffix.second.size)
            val outFile = File(outputDir, "merged_${System.currentTimeMillis()}.wav")
            // writeWav reports failure when the file is not larger than its 44-byte header, so an
            // empty result also yields null.
            if (writeWav(outFile, merged, sampleRate)) outFile.absolutePath else null
        } catch (e: Exception) {
            null
        }
    }

    /** 裁剪尾部静音，输出新 WAV */
    fun trimTrailingSilenceToWav(file: File, outputDir: File): String? {
        return try {
            val decoded = decodeToPcm(file) ?: return null
            val sampleRate = decoded.first
            val pcm = decoded.second
            val trimmed = trimTrailingSilence(pcm, sampleRate)
            // trimTrailingSilence returns an array of unchanged length when it finds nothing to
            // cut or when cutting would keep under half. In that case no file is written and null
            // is returned.
            if (trimmed.size >= pcm.size) return null
            val outFile = File(outputDir, "trimmed_${System.currentTimeMillis()}.wav")
            if (writeWav(outFile, trimmed, sampleRate)) outFile.absolutePath else null
        } catch (e: Exception) {
            null
        }
    }

    /** PCM WAV 直接裁切尾部静音（不依赖 MediaExtractor） */
    fun trimWavTrailingSilence(file: File): String? {
        return try {
            val bytes = file.readBytes()
            // 44 bytes is the size of a minimal canonical header. Only the RIFF tag is checked;
            // the WAVE tag is not.
            if (bytes.size < 44 || String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF") return null
            var dataOffset = -1
            var dataSize = 0
            var sampleRate = 0
            var channels = 1
            var bitsPerSample = 16
            // Chunks begin at byte 12, after "RIFF", the 4-byte size and "WAVE". Each chunk is a
            // 4-byte id followed by a little-endian 4-byte body length.
            var pos = 12
            while (pos < bytes.size - 8) {
                val chunkId = String(bytes, pos, 4, Charsets.US_ASCII)
                val chunkSize = (bytes[pos + 4].toInt() and 0xff) or
                    ((bytes[pos + 5].toInt() and 0xff) shl 8) or
                    ((bytes[pos + 6].toInt() and 0xff) shl 16) or
                    ((bytes[pos + 7].toInt() and 0xff) shl 24)
                // Inside the fmt body, the channel count is at body offset 2, the sample rate at 4
                // and the bits per sample at 14. The body starts at pos + 8.
                if (chunkId == "fmt ") {
                    channels = (bytes[pos + 10].toInt() and 0xff) or ((bytes[pos + 11].toInt() and 0xff) shl 8)
                    sampleRate = (bytes[pos + 12].toInt() and 0xff) or
                        ((bytes[pos + 13].toInt() and 0xff) shl 8) or
                        ((bytes[pos + 14].toInt() and 0xff) shl 16) or
                        ((bytes[pos + 15].toInt() and 0xff) shl 24)
                    bitsPerSample = (bytes[pos + 22].toInt() and 0xff) or ((bytes[pos + 23].toInt() and 0xff) shl 8)
                } else if (chunkId == "data") {
                    // The scan stops at the data chunk. dataOffset is its first sample byte, and
                    // dataSize is taken from the header as written.
                    dataOffset = pos + 8
                    dataSize = chunkSize
                    break
                }
                // RIFF chunk bodies are padded to an even length, so an odd size skips one extra
                // byte.
                pos += 8 + chunkSize + (chunkSize % 2)
            }
            if (dataOffset < 0 || bitsPerSample != 16 || sampleRate <= 0) return null
            val bytesPerFrame = channels * 2
            // minEnd is the lowest data byte offset the backward scan reaches. Example: 16000 Hz
            // mono with dataSize 200000 gives 200000 - 80000 = 120000.
            val minEnd = max(dataSize - (sampleRate * MAX_TRIM_SECONDS * bytesPerFrame).toInt(), 0)
            var maxAmp = 0
            // Walks frames backward from the last one to minEnd, reading the first channel's
            // sample of each frame to find the peak amplitude in that tail window.
            var i = dataSize - bytesPerFrame
            while (i >= minEnd) {
                val v = (bytes[dataOffset + i].toInt() and 0xff) or
                    ((bytes[dataOffset + i + 1].toInt() and 0xff) shl 8)
                val amp = kotlin.math.abs(v.toShort().toInt())
                if (amp > maxAmp) maxAmp = amp
                i -= bytesPerFrame
            }
            // The threshold scales with that peak but never drops below 40. A peak of 10000 gives
            // 400, and a peak of 500 gives 40.
            val threshold = max(40, maxAmp / 25)
            val windowSize = sampleRate * channels / 4
            var run = 0
            var end = dataSize
            i = dataSize - bytesPerFrame
            // The first frame, scanning back from the end, whose sample exceeds the threshold sets
            // end to the byte just after that frame. If no such frame lies in the window, end
            // stays at dataSize.
            while (i >= minEnd) {
                val v = (bytes[dataOffset + i].toInt() and 0xff) or
                    ((bytes[dataOffset + i + 1].toInt() and 0xff) shl 8)
                if (kotlin.math.abs(v.toShort().toInt()) > threshold) {
                    end = i + bytesPerFrame
                    run = 0
                    break
                } else {
                    run++
                }
                i -= bytesPerFrame
            }
            // No file is produced when nothing would be cut, or when the kept audio would be under
            // half of the original data.
            if (end >= dataSize || end < dataSize / 2) return null
            val newLen = dataOffset + end
            // Truncating at the new end of the data also drops any chunks that followed the data
            // chunk in the input.
            val out = bytes.copyOf(newLen)
            // The RIFF size counts every byte of the file that follows the first 8 bytes.
            val newFileSize = newLen - 8
            // The RIFF size is written back in little-endian byte order.
            out[4] = (newFileSize and 0xff).toByte()
            out[5] = ((newFileSize shr 8) and 0xff).toByte()
            out[6] = ((newFileSize shr 16) and 0xff).toByte()
            out[7] = ((newFileSize shr 24) and 0xff).toByte()
            // The data chunk's size field occupies the four bytes just before dataOffset.
            out[dataOffset - 4] = (end and 0xff).toByte()
            out[dataOffset - 3] = ((end shr 8) and 0xff).toByte()
            out[dataOffset - 2] = ((end shr 16) and 0xff).toByte()
            out[dataOffset - 1] = ((end shr 24) and 0xff).toByte()
            // The output goes into the input file's directory; an input with no parent directory
            // gives null.
            val outFile = File(file.parentFile ?: return null, "trimmed_${System.currentTimeMillis()}.wav")
            outFile.writeBytes(out)
            outFile.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the byte offset of the first frame above 40. It is 0 if no such frame exists.
     */
    private fun headSilenceOffset(bytes: ByteArray, dataOffset: Int, dataSize: Int, sampleRate: Int, channels: Int): Int {
        val bytesPerFrame = channels * 2
        val windowSize = sampleRate * channels / 4
        val threshold = 40
        var run = 0
        var start = 0
        var i = 0
        // Walks frames forward from the start of the data, reading only the first channel's
        // sample. First-channel samples of 10, -30 and 120 in mono return 4, the byte offset of
        // the third frame, so the result is always a multiple of bytesPerFrame.
        while (i < dataSize) {
            val v = (bytes[dataOffset + i].toInt() and 0xff) or
                ((bytes[dataOffset + i + 1].toInt() and 0xff) shl 8)
            val amp = kotlin.math.abs(v.toShort().toInt())
            if (amp > threshold) {
                start = i
                return start
            } else {
                run++
            }
            i += bytesPerFrame
        }
        return start
    }

    /** 裁掉开头静音与尾部静音，输出新 WAV */
    fun trimWavHeadTailSilence(file: File): String? {
        return try {
            val bytes = file.readBytes()
            // The header is parsed the same way as in trimWavTrailingSilence.
            if (bytes.size < 44 || String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF") return null
            var dataOffset = -1
            var dataSize = 0
            var sampleRate = 0
            var channels = 1
            var bitsPerSample = 16
            var pos = 12
            while (pos < bytes.size - 8) {
                val chunkId = String(bytes, pos, 4, Charsets.US_ASCII)
                val chunkSize = (bytes[pos + 4].toInt() and 0xff) or
                    ((bytes[pos + 5].toInt() and 0xff) shl 8) or
                    ((bytes[pos + 6].toInt() and 0xff) shl 16) or
                    ((bytes[pos + 7].toInt() and 0xff) shl 24)
                if (chunkId == "fmt ") {
                    channels = (bytes[pos + 10].toInt() and 0xff) or ((bytes[pos + 11].toInt() and 0xff) shl 8)
                    sampleRate = (bytes[pos + 12].toInt() and 0xff) or
                        ((bytes[pos + 13].toInt() and 0xff) shl 8) or
                        ((bytes[pos + 14].toInt() and 0xff) shl 16) or
                        ((bytes[pos + 15].toInt() and 0xff) shl 24)
                    bitsPerSample = (bytes[pos + 22].toInt() and 0xff) or ((bytes[pos + 23].toInt() and 0xff) shl 8)
                } else if (chunkId == "data") {
                    dataOffset = pos + 8
                    dataSize = chunkSize
                    break
                }
                pos += 8 + chunkSize + (chunkSize % 2)
            }
            if (dataOffset < 0 || bitsPerSample != 16 || sampleRate <= 0) return null
            val bytesPerFrame = channels * 2
            // The head cut uses the fixed threshold of 40, while the tail cut uses a threshold
            // derived from the peak.
            val headOffset = headSilenceOffset(bytes, dataOffset, dataSize, sampleRate, channels)
            var maxAmp = 0
            var i = 0
            // Here the peak is taken over the whole data chunk, not just its last 2.5 seconds.
            while (i < dataSize) {
                val v = (bytes[dataOffset + i].toInt() and 0xff) or
                    ((bytes[dataOffset + i + 1].toInt() and 0xff) shl 8)
                val amp = kotlin.math.abs(v.toShort().toInt())
                if (amp > maxAmp) maxAmp = amp
                i += bytesPerFrame
            }
            val threshold = max(40, maxAmp / 25)
            val windowSize = sampleRate * channels / 4
            var run = 0
            var tailEnd = dataSize
            i = dataSize - bytesPerFrame
            // This backward scan has no 2.5-second limit and can reach the first frame.
            while (i >= 0) {
                val v = (bytes[dataOffset + i].toInt() and 0xff) or
                    ((bytes[dataOffset + i + 1].toInt() and 0xff) shl 8)
                if (kotlin.math.abs(v.toShort().toInt()) > threshold) {
                    tailEnd = i + bytesPerFrame
                    run = 0
                    break
                } else {
                    run++
                }
                i -= bytesPerFrame
            }
            // Clamping start to tailEnd keeps newDataSize from going negative.
            val start = minOf(headOffset, tailEnd)
            val newDataSize = tailEnd - start
            // When neither end changes, for example in an entirely silent file, no file is
            // written.
            if (start == 0 && tailEnd >= dataSize) return null
            // Example: with dataSize 100000, head 10000 and tailEnd 90000, 80000 bytes are kept,
            // which passes the half-size check of 50000.
            if (newDataSize < dataSize / 2) return null
            val newLen = dataOffset + newDataSize
            // copyOf keeps the header and sizes the array. The arraycopy then moves the kept slice
            // from dataOffset + start down to dataOffset.
            val out = bytes.copyOf(newLen)
            System.arraycopy(bytes, dataOffset + start, out, dataOffset, newDataSize)
            val newFileSize = newLen - 8
            out[4] = (newFileSize and 0xff).toByte()
            out[5] = ((newFileSize shr 8) and 0xff).toByte()
            out[6] = ((newFileSize shr 16) and 0xff).toByte()
            out[7] = ((newFileSize shr 24) and 0xff).toByte()
            // The new data length goes into the data chunk's size field, just before the samples.
            out[dataOffset - 4] = (newDataSize and 0xff).toByte()
            out[dataOffset - 3] = ((newDataSize shr 8) and 0xff).toByte()
            out[dataOffset - 2] = ((newDataSize shr 16) and 0xff).toByte()
            out[dataOffset - 1] = ((newDataSize shr 24) and 0xff).toByte()
            // The output goes beside the input, and null is returned if the input has no parent
            // directory.
            val outFile = File(file.parentFile ?: return null, "trimmed_fixed_${System.currentTimeMillis()}.wav")
            outFile.writeBytes(out)
            outFile.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    /** 裁切开头静音 + 尾部静音，输出新 WAV */
    fun trimAudioHeadTailToWav(file: File, outputDir: File): String? {
        return try {
            val decoded = decodeToPcm(file) ?: return null
            val sampleRate = decoded.first
            val pcm = decoded.second
            // The head cut uses 40 on the decoded mono samples, far lower than the
            // SILENCE_THRESHOLD of 300 that trimTrailingSilence applies to the tail.
            val threshold = 40
            // windowSize counts ShortArray entries, one per frame of the downmixed mono PCM.
            val windowSize = sampleRate / 4
            var run = 0
            var headEnd = 0
            // headEnd becomes the index of the first sample above the threshold. If every sample
            // is quiet, it stays 0 and nothing is cut from the head.
            for (i in pcm.indices) {
                val sample = kotlin.math.abs(pcm[i].toInt())
                if (sample > threshold) {
                    run = 0
                    headEnd = i
                    break
                } else {
                    run++
                }
            }
            val body = pcm.copyOfRange(headEnd, pcm.size)
            val tailTrimmed = trimTrailingSilence(body, sampleRate)
            // The result is null whenever the tail trim changes nothing, even if the head was cut.
            if (tailTrimmed.size >= body.size) return null
            val outFile = File(outputDir, "trimmed_fixed_${System.currentTimeMillis()}.wav")
            if (writeWav(outFile, tailTrimmed, sampleRate)) outFile.absolutePath else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Scans backward from the last sample, going no further than MAX_TRIM_SECONDS before the end.
     * lastLoud becomes one past the first sample above SILENCE_THRESHOLD that it finds. Example:
     * at 16000 Hz with 100000 samples the scan stops at 60000, and a loud sample at 94999 gives a
     * copy of 95000 samples.
     */
    private fun trimTrailingSilence(pcm: ShortArray, sampleRate: Int): ShortArray {
        val windowSize = max(sampleRate * SILENCE_WINDOW_MS / 1000, 1)
        val minSamples = max(pcm.size - (sampleRate * MAX_TRIM_SECONDS).toInt(), 0)
        var lastLoud = pcm.size
        var run = 0
        var i = pcm.size - 1
        while (i >= minSamples) {
            val sample = kotlin.math.abs(pcm[i].toInt())
            if (sample > SILENCE_THRESHOLD) {
                lastLoud = i + 1
                run = 0
                break
            } else {
                run++
            }
            i--
        }
        // A cut that would keep less than half returns the input array itself. When no loud sample
        // is found, lastLoud stays at pcm.size and the copy has the same length.
        if (lastLoud < pcm.size / 2) return pcm
        return pcm.copyOf(max(lastLoud, 0))
    }

    /**
     * Returns the sample rate paired with mono samples decoded from the first track only. It
     * returns null when that track is not audio, has no sample rate, or decoding throws.
     */
    private fun decodeToPcm(file: File): Pair<Int, ShortArray>? {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        return try {
            extractor.setDataSource(file.absolutePath)
            val trackCount = extractor.trackCount
            if (trackCount <= 0) return null
            val format = extractor.getTrackFormat(0)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
            if (!mime.startsWith("audio/")) return null
            val sampleRate = if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            } else return null
            extractor.selectTrack(0)
            // Raw tracks bypass the codec. The track's samples are read as little-endian 16-bit values.
            if (mime == "audio/raw") {
                // The buffer is sized to the whole file, so any single sample read from the
                // extractor fits in it.
                val sampleBuf = ByteBuffer.allocate(file.length().toInt())
                val raw = ByteArrayOutputStream()
                while (true) {
                    sampleBuf.clear()
                    // A negative count from readSampleData marks the end of the track.
                    val n = extractor.readSampleData(sampleBuf, 0)
                    if (n < 0) break
                    raw.write(sampleBuf.array(), 0, n)
                    extractor.advance()
                }
                val bytes = raw.toByteArray()
                val shortBuf = ShortArray(bytes.size / 2)
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortBuf)
                // When the format does not state a channel count, the data is treated as mono.
                return sampleRate to shortBuf.downmixToMono(
                    if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1
                )
            }
            // The decoder is also stored in codec so the catch block can release it if a later
            // step throws.
            val decoder = MediaCodec.createDecoderByType(mime).also { codec = it }
            decoder.configure(format, null, null, 0)
            decoder.start()
            val bufferInfo = MediaCodec.BufferInfo()
            val chunks = mutableListOf<ShortArray>()
            var totalSamples = 0
            var sawOutput = false
            var sawInput = false
            // Each pass feeds one input buffer until the extractor runs dry, then queues an empty
            // buffer flagged end-of-stream. It then drains output, waiting up to 10 ms (10_000 µs)
            // for each dequeue, until output carries that flag.
            while (!sawOutput) {
                if (!sawInput) {
                    val inIndex = decoder.dequeueInputBuffer(10_000)
                    if (inIndex >= 0) {
                        val inBuf = decoder.getInputBuffer(inIndex) ?: continue
                        val sampleSize = extractor.readSampleData(inBuf, 0)
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInput = true
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = decoder.dequeueOutputBuffer(bufferInfo, 10_000)
                when {
                    outIndex >= 0 -> {
                        if (bufferInfo.size > 0) {
                            val outBuf = decoder.getOutputBuffer(outIndex) ?: continue
                            // Position and limit restrict the view to the valid bytes, which are
                            // read as little-endian 16-bit samples.
                            outBuf.position(bufferInfo.offset)
                            outBuf.limit(bufferInfo.offset + bufferInfo.size)
                            val shortBuf = ShortArray(bufferInfo.size / 2)
                            outBuf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortBuf)
                            chunks.add(shortBuf)
                            totalSamples += shortBuf.size
                        }
                        // The end-of-stream flag can arrive on a buffer with or without data. The
                        // buffer is returned to the codec before the loop ends.
                        val endOfStream = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        decoder.releaseOutputBuffer(outIndex, false)
                        if (endOfStream) sawOutput = true
                    }
                    (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ||
                        outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) -> { }
                    else -> { }
                }
            }
            // The channel count comes from the codec's output format after draining, and it drives
            // the downmix to mono.
            val channels = decoder.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            decoder.stop()
            decoder.release()
            // Output chunks are concatenated in the order the decoder produced them.
            val merged = ShortArray(totalSamples)
            var offset = 0
            for (chunk in chunks) {
                System.arraycopy(chunk, 0, merged, offset, chunk.size)
                offset += chunk.size
            }
            sampleRate to merged.downmixToMono(channels)
        } catch (e: Exception) {
            // On failure the codec is released here, while the extractor is released in finally on
            // every path.
            runCatching { codec?.release() }
            null
        } finally {
            runCatching { extractor.release() }
        }
    }

    /** Averages each interleaved frame's channels, so decoded PCM is the mono that writeWav labels it. */
    private fun ShortArray.downmixToMono(channels: Int): ShortArray =
        if (channels <= 1) this
        else ShortArray(size / channels) { frame -> ((0 until channels).sumOf { this[frame * channels + it].toInt() } / channels).toShort() }

    /**
     * DataOutputStream writes big-endian, so each multi-byte field is byte-reversed to land in the
     * little-endian order WAV requires.
     */
    private fun writeWav(file: File, pcm: ShortArray, sampleRate: Int): Boolean {
        return try {
            // The header is always mono, 16-bit PCM; decodeToPcm downmixes other channel counts.
            DataOutputStream(FileOutputStream(file)).use { out ->
                val dataSize = pcm.size * 2
                out.writeBytes("RIFF")
                // The RIFF size is the 44-byte header minus its first 8 bytes, plus the data. For
                // 16000 samples, dataSize is 32000 and this field is 32036.
                out.writeInt(Integer.reverseBytes(36 + dataSize))
                out.writeBytes("WAVE")
                out.writeBytes("fmt ")
                // The fmt body is 16 bytes. The two shorts that follow are format 1 (PCM) and 1
                // channel.
                out.writeInt(Integer.reverseBytes(16))
                // 16 位字段按小端写入：取字节反转后的高 16 位
                out.writeShort(Integer.reverseBytes(1) ushr 16)
                out.writeShort(Integer.reverseBytes(1) ushr 16)
                out.writeInt(Integer.reverseBytes(sampleRate))
                // The byte rate is sampleRate × 2, since each mono 16-bit frame is 2 bytes. The
                // block align is 2 and the sample size is 16 bits.
                out.writeInt(Integer.reverseBytes(sampleRate * 2))
                out.writeShort(Integer.reverseBytes(2) ushr 16)
                out.writeShort(Integer.reverseBytes(16) ushr 16)
                out.writeBytes("data")
                out.writeInt(Integer.reverseBytes(dataSize))
                // Samples are staged in one little-endian buffer and written in a single call.
                val buffer = ByteBuffer.allocate(dataSize).order(ByteOrder.LITTLE_ENDIAN)
                for (sample in pcm) buffer.putShort(sample)
                out.write(buffer.array())
            }
            // Success requires that the file holds more than the 44-byte header, so an empty
            // sample array counts as failure.
            file.length() > 44
        } catch (e: Exception) {
            false
        }
    }
}
