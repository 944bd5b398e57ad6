/*
 * Checks LiveAudioFileCache on the Robolectric app's files and cache dirs. One test promotes a
 * legacy file to the formal asset path and deletes a legacy file only when its bytes match the
 * formal copy. The other appends silence to a PCM WAV exactly once and keeps the header's size
 * fields consistent.
 */
package com.belnerel.liveassistant.ui.live

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveAudioFileCacheTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun promotedAssetLetsOnlyAnIdenticalLegacyFileGo() {
        val legacy = File(context.filesDir, "legacy.mp3").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        val path = LiveAudioFileCache.promoteFormalAsset(context, "cfg 1", "item-1", legacy.path).getOrThrow()
        assertEquals(LiveAudioFileCache.formalAssetPath(context, "cfg 1", "item-1"), path)
        assertArrayEquals(legacy.readBytes(), File(path).readBytes())

        val other = File(context.filesDir, "other.mp3").apply { writeBytes(ByteArray(100)) }
        // "other" has the same 100-byte size but all zero bytes, so a matching size alone does not
        // get a file deleted.
        assertFalse(LiveAudioFileCache.removeVerifiedLegacyFormalDuplicate(context, other.path, path))
        assertTrue(other.exists())
        assertTrue(LiveAudioFileCache.removeVerifiedLegacyFormalDuplicate(context, legacy.path, path))
        assertFalse(legacy.exists())
        assertTrue(LiveAudioFileCache.isReadyLocalAudioFile(path))
    }

    @Test
    fun playbackTailIsAppendedOnceToPcmWav() {
        val data = ByteArray(1_000) { 1 }
        // A 44-byte canonical header: PCM, mono, 16 kHz, 16 bits, byte rate 32 000, block align 2,
        // RIFF size 36 + 1 000.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size).array()
        val wav = File(context.cacheDir, "tail.wav").apply { writeBytes(header + data) }

        LiveAudioFileCache.ensurePlaybackTail(wav.path)
        // The second call must change nothing.
        LiveAudioFileCache.ensurePlaybackTail(wav.path)

        val bytes = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // 300 ms at 16 000 samples/s and 2 bytes per sample: 16 000 × 300 / 1000 × 2 = 9 600
        // bytes.
        val tail = 16_000 * 300 / 1000 * 2
        // 44 + 1 000 + 9 600 = 10 644 bytes, so the tail was added only once.
        assertEquals(44 + data.size + tail, bytes.capacity())
        // Offset 40 holds the data chunk size: 1 000 + 9 600 = 10 600.
        assertEquals(data.size + tail, bytes.getInt(40))
        // Offset 4 holds the RIFF size: 36 + 10 600 = 10 636.
        assertEquals(36 + data.size + tail, bytes.getInt(4))
    }
}
