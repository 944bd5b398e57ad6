package com.belnerel.liveassistant.start

import org.robolectric.RuntimeEnvironment
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.MainActivity
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.BackendStub

/**
 * Starts the app here (not part of the test suite): `mvn -B test -Dtest=StartApp`, and
 * `-Dwalk='我的,关于与帮助'` taps those texts in turn. It runs the backend stand-in on 127.0.0.1,
 * points the app's backend setting at it, launches MainActivity under Robolectric and prints the
 * texts each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private fun ComposeScreen.settle() = repeat(50) {
        idle(20)
        layout()
        Thread.sleep(20)
    }

    @Test
    fun run() {
        BackendStub().use { backend ->
            val app = RuntimeEnvironment.getApplication()
            // Robolectric's MediaPlayer plays only the sources it is told of; here each plays for a second, as a phone would.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 10) }
            runBlocking { BossBackendSettingsStore(app).saveBaseUrl(backend.baseUrl) }
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val screen = ComposeScreen(activity.window.decorView)
            screen.settle()
            println("== 首屏 (backend ${backend.baseUrl}): ${screen.texts()}")
            System.getProperty("walk").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { text ->
                screen.click(text)
                screen.settle()
                println("== $text: ${screen.texts()}")
            }
        }
    }
}
