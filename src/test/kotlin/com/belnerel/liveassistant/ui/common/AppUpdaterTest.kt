/*
 * Tests AppUpdater's download and install against a local HttpServer that serves one fixed
 * 200,000-byte APK for any path under /ota/. One test downloads with the matching SHA-256, checks
 * the bytes and the final progress value, then installs through the file provider; the other
 * passes the digest of a copy with one byte changed and expects a failure with no non-empty file
 * left in the updates directory.
 */
package com.belnerel.liveassistant.ui.common

import android.content.Intent
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val apk = ByteArray(200_000) { (it * 31 % 251).toByte() }
    private lateinit var server: HttpServer
    private val context get() = RuntimeEnvironment.getApplication()
    private val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    @Before
    fun start() {
        // Serves the APK under /ota/, whatever file name is asked for.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ota/") { ex ->
            ex.sendResponseHeaders(200, apk.size.toLong())
            ex.responseBody.use { it.write(apk) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Lowercase hex of the digest, two characters per byte, 64 characters in all.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun downloadsVerifiedApkAndInstallsThroughFileProvider() = runBlocking {
        val progress = mutableListOf<Int>()
        // The digest is passed uppercase and the path with a leading slash, while the other test
        // uses lowercase and no slash, so both forms must be accepted.
        val file = AppUpdater.downloadApk(context, baseUrl, "/ota/app.apk", sha256(apk).uppercase(), apk.size.toLong()) {
            progress += it
        }.getOrThrow()
        assertArrayEquals(apk, file.readBytes())
        // The last progress value reported must be 100.
        assertEquals(100, progress.last())

        AppUpdater.installApk(context, file)
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.belnerel.liveassistant.fileprovider", intent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun refusesApkWhoseChecksumDiffers() = runBlocking {
        // Adds 1 to the first byte of a copy, so its digest cannot match the served file's.
        val other = apk.copyOf().also { it[0] = (it[0] + 1).toByte() }
        val result = AppUpdater.downloadApk(context, baseUrl, "ota/app.apk", sha256(other), apk.size.toLong()) {}
        assertTrue(result.isFailure)
        // Looks under updates in the external files directory, or filesDir when there is none;
        // after the refusal no file there may hold any bytes.
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "updates")
        assertFalse(dir.listFiles().orEmpty().any { it.length() > 0 })
    }
}
