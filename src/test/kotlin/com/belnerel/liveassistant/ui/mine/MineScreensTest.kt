/*
 * Runs the account, settings, support and comment-connector screens against BackendStub over real
 * HTTP, with BossBackendSettingsStore pointed at the stub before any screen is shown. Each test
 * composes one screen, types into fields by index and clicks by label. It then polls with await
 * until the screen, a store or the backend shows the result. Outcomes are checked on screen and
 * also by reading the stores or calling BossBackendClient directly.
 */
package com.belnerel.liveassistant.ui.mine

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.AppAppearanceMode
import com.belnerel.liveassistant.data.local.AppAppearanceStore
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import stubs.CommentCollectorStub

@RunWith(RobolectricTestRunner::class)
class MineScreensTest {
    /**
     * A fresh stub for each test instance, closed after each test.
     */
    private val stub = BackendStub()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val store = BossBackendSettingsStore(activity.applicationContext)

    init {
        // Runs on construction, so the base URL is stored before any screen reads the settings.
        runBlocking { store.saveBaseUrl(stub.baseUrl) }
    }

    @After
    fun tearDown() = stub.close()

    /**
     * The ComposeScreen wraps the decor view before setContent; idling afterwards finishes the
     * first composition.
     */
    private fun show(content: @Composable () -> Unit) = ComposeScreen(activity.window.decorView).also {
        activity.setContent { content() }
        it.idle()
    }

    /** Lets the backend calls and store writes finish until [done] holds for the texts shown. */
    private fun ComposeScreen.await(done: (List<String>) -> Boolean) {
        // Checks before idling. 300 rounds with a 20 ms sleep each give at least 6 s of real time.
        repeat(300) {
            if (done(texts())) return
            idle(20)
            Thread.sleep(20)
        }
        error("never got there; texts: ${texts()}")
    }

    /**
     * Matches the text as a substring of any shown text, not as a whole text.
     */
    private fun ComposeScreen.await(text: String) = await { texts -> texts.any { text in it } }

    @Test
    fun loginBindsThisPhoneAndShowsTheEntitlementInactive() {
        val screen = show {
            // The flag lives in the composition, so onLoginSuccess swaps the login screen for the
            // entitlement screen in place.
            var loggedIn by remember { mutableStateOf(false) }
            if (loggedIn) AccountEntitlementScreen(onBack = {}, onGoLogin = {})
            else LoginRegisterScreen(onBack = {}, onLoginSuccess = { loggedIn = true })
        }
        // Field 0 takes the phone number and field 1 the password.
        screen.type(0, "13800000001")
        screen.type(1, "secret1")
        screen.click("登录")
        screen.await("未激活")
        assertTrue(screen.texts().contains("本机已绑定"))
        // The login also stored a backend device id.
        assertTrue(runBlocking { store.settingsFlow.first().backendDeviceId } != null)
    }

    @Test
    fun wrongPasswordShowsTheBackendsMessage() {
        // A first login with "secret1" goes through the client directly, so the screen's attempt
        // with another password is not the first for this number.
        runBlocking { BossBackendClient().login(stub.baseUrl, "13800000002", "secret1").getOrThrow() }
        val screen = show { LoginRegisterScreen(onBack = {}) }
        screen.type(0, "13800000002")
        screen.type(1, "wrong-one")
        screen.click("登录")
        screen.await("手机号或密码错误")
    }

    @Test
    fun appearanceIsSavedAndReadBack() {
        val screen = show { SettingsScreen(onBack = {}, onOpenByokSettings = {}, onOpenDanmakuConnector = {}) }
        screen.click("深色")
        // The check mark follows the saved mode, so it moves to the dark row once the store has it.
        screen.await { it.indexOf("✓") == it.indexOf("深色") + 1 }
        // The store holds DARK, not only the screen.
        assertEquals(AppAppearanceMode.DARK, runBlocking { AppAppearanceStore(activity.applicationContext).appearanceModeFlow.first() })
    }

    @Test
    fun supportMessageIsSentAndListed() {
        val login = runBlocking { BossBackendClient().login(stub.baseUrl, "13800000003", "secret1").getOrThrow() }
        runBlocking { store.saveLoginSession(login.token, login.accountId, login.username) }
        val screen = show { SupportChatScreen(onBack = {}) }
        screen.type(0, "直播间没有声音怎么办")
        screen.click("发送")
        // The field empties (its placeholder shows) once the backend took the message; the list shows it.
        screen.await { it.contains("输入您的问题") && it.contains("直播间没有声音怎么办") }
        // A picked PNG goes up as an image message.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val uri = Uri.parse("content://pictures/screen.png")
        // The shadow resolver serves the PNG's bytes for this URI when the app opens it.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        // The click action sits on the parent of the node described as "发送图片", so the node clicked
        // is the one that has such a child.
        screen.nodes().first { n -> n.children.any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("发送图片") } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // The click started a picker for a result, and the test answers it with OK and the PNG's
        // URI.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Done when the backend's message list holds an image message.
        screen.await { runBlocking { BossBackendClient().listSupportMessages(stub.baseUrl, login.token) }.getOrThrow().any { it.mediaType == "image" } }
    }

    @Test
    fun connectorSettingsAreSavedAndItsTestFetchReadsTheCollector() {
        CommentCollectorStub("collector-1").use { collector ->
            collector.post("room-9", "老张", "有运费险吗")
            val connectors = LiveCommentConnectorSettingsStore(activity.applicationContext)
            // Read once before the screen writes: DataStore 1.1's unlocked first read can race the file's first write.
            runBlocking { connectors.settingsFlow.first() }
            val screen = show { DanmakuConnectorScreen(onBack = {}) }
            // Fields 1, 2 and 4 take the room id, the events URL and the collector token; the
            // other fields keep their defaults.
            screen.type(1, "room-9")
            screen.type(2, collector.eventsUrl)
            screen.type(4, "collector-1")
            screen.click("保存配置")
            // Waits until the store holds the collector URL before the poll is started.
            screen.await { runBlocking { connectors.settingsFlow.first() }.any { it.serverUrl == collector.eventsUrl } }
            screen.click("轮询一次")
            // One comment was posted and one was parsed.
            screen.await("拉取成功：解析到 1 条弹幕")
            val saved = runBlocking { connectors.settingsFlow.first() }.single()
            // The room id, the token and the poll's status text were all written to the single
            // stored setting.
            assertEquals(listOf("room-9", "collector-1", "拉取成功：解析到 1 条弹幕"), listOf(saved.liveRoomId, saved.collectorToken, saved.lastStatusText))
        }
    }
}
