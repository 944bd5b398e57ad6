/*
 * Screen tests for LiveConsoleScreen against a BackendStub. In its init block, the base class logs
 * in with a random phone number, saves the session, stores a config with a plan summary, creates a
 * terminal and selects that config. This all happens before any test body runs. show renders the
 * screen and waits for the terminal name. The two await helpers poll texts while pushing snapshot
 * notifications and idling. Each subclass holds a single test: refused start, refused card code,
 * speed sync to the backend, and an admin instruction.
 */
package com.belnerel.liveassistant.live

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.DirectorPlanSummary
import com.belnerel.liveassistant.data.local.RuntimeInstructionStore
import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.ui.live.LiveConsoleScreen
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

/**
 * The 直播助手 tab against the backend stand-in. One test per class: each class runs in its own JVM, and a
 * DataStore singleton does not follow a second test's application.
 */
@RunWith(RobolectricTestRunner::class)
abstract class LiveConsoleScreenTestBase {
    protected val stub = BackendStub()
    /**
     * Property initializers run in order, so activity exists before app and terminalStore read it,
     * and stub exists before init uses its baseUrl.
     */
    protected val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    protected val app = activity.applicationContext
    protected val terminalStore = SoftwareDirectorTerminalStore(app)
    /**
     * A val that is assigned once, from the result of the runBlocking block in init.
     */
    protected val token: String

    init {
        // Signed in to the stand-in (unpaid), with a terminal on this phone and a ready plan chosen.
        token = runBlocking { withTimeout(20_000) {
            // The last four digits are drawn from 1000..9999 for each class instance.
            val login = BossBackendClient().login(stub.baseUrl, "1390000${(1000..9999).random()}", "secret1").getOrThrow()
            BossBackendSettingsStore(app).apply { saveBaseUrl(stub.baseUrl); saveLoginSession(login.token, login.accountId) }
            val configId = UUID.randomUUID().toString()
            val config = DirectorConfig(configId, "茶叶专场", "直播间", "小黄车卖货", "茶叶店主播", emptyList(), emptyList(),
                emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), "", 1L, 1L)
            DirectorConfigCatalogStore(app).upsert(
                DirectorConfigRecord(configId, config, planSummary = DirectorPlanSummary(1L, "fp", "普洱茶饼", 1))
            )
            terminalStore.create("测试手机")
            terminalStore.selectConfig(configId, "茶叶专场")
            login.token
        } }
    }

    @After
    fun tearDown() = stub.close()

    protected fun show() = ComposeScreen(activity.window.decorView).also {
        activity.setContent { LiveConsoleScreen(onStartConsole = {}, onCreateConfig = {}, onOpenDirectorTab = {}) }
        // The terminal name appears only after the screen has read the terminal store, so later
        // clicks act on loaded state.
        it.await { texts -> "测试手机" in texts }
    }

    protected fun ComposeScreen.await(done: (List<String>) -> Boolean) {
        repeat(300) {
            if (done(texts())) return
            // A test that follows another may find Compose's apply loop idle: state written
            // outside composition is applied here.
            Snapshot.sendApplyNotifications()
            idle(20)
            Thread.sleep(20)
        }
        error("never got there; texts: ${texts()}")
    }

    /**
     * Passes when any visible text contains the given string as a substring, not only when a text
     * equals it.
     */
    protected fun ComposeScreen.await(text: String) = await { texts -> texts.any { text in it } }
}

class LiveConsoleStartRefusedTest : LiveConsoleScreenTestBase() {
    @Test
    fun startIsRefusedWithoutEntitlement() {
        val screen = show()
        screen.click("启动导播")
        screen.await("自检失败：直播权益不可用，请续费或绑定卡密")
        // !! needs the terminal created in init; it must not be running after the refused start.
        assertFalse(runBlocking { terminalStore.terminalFlow.first()!!.isRunning })
    }
}

class LiveConsoleCardRefusedTest : LiveConsoleScreenTestBase() {
    @Test
    fun aCardCodeIsRefused() {
        val screen = show()
        // Field 0 takes the card code; the instruction tests use field 1.
        screen.type(0, "CARD-0001")
        screen.click("绑定")
        screen.await("卡密无效或已被使用")
        // The refused code must leave licenseCode as an empty string.
        assertEquals("", runBlocking { terminalStore.terminalFlow.first()!!.licenseCode })
    }
}

class LiveConsoleSpeedSyncTest : LiveConsoleScreenTestBase() {
    @Test
    fun aSpeedChangeReachesTheBackend() {
        val screen = show()
        // The second slider is the speed (音速) one.
        val slider = screen.nodes().filter { it.config.getOrNull(SemanticsActions.SetProgress) != null }[1]
        // Invoking SetProgress with 1.2f sets the slider value directly, without a drag gesture.
        slider.config[SemanticsActions.SetProgress].action!!.invoke(1.2f)
        screen.idle()
        // Polls the backend up to 300 times, about 40 ms apart. A revision above 0 shows that an
        // update arrived, and its speed must then be 1.2 within 0.01.
        repeat(300) {
            val control = runBlocking { BossBackendClient().fetchAccountReminders(stub.baseUrl, token).getOrThrow().remoteControl }
            if (control != null && control.revision > 0) {
                assertEquals(1.2, control.speed, 0.01)
                return
            }
            screen.idle(20)
            Thread.sleep(20)
        }
        error("the speed never reached the backend; texts: ${screen.texts()}")
    }
}

class LiveConsoleAdminInstructionTest : LiveConsoleScreenTestBase() {
    @Test
    fun anAdminInstructionIsQueuedAheadOfEverything() {
        val screen = show()
        screen.type(1, "现在开始抽奖")
        screen.click("立即发送管理员最高指令")
        screen.await("当前生效：现在开始抽奖")
        // Either status text is accepted.
        screen.await { texts -> texts.any { "已插播" in it || "播报中" in it } }
        // !! requires a current instruction to exist in RuntimeInstructionStore.
        assertEquals("现在开始抽奖", RuntimeInstructionStore(app).getCurrentInstruction()!!.instructionText)
    }
}
