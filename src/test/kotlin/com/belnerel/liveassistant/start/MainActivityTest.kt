/*
 * Launches MainActivity, or composes the app shell directly, to test start-up, every sub-page,
 * system back, shared text, a forced update and a backend reminder. MainActivityTestBase creates a
 * BackendStub backend, writes its URL into BossBackendSettingsStore while the test object is
 * built, and after each test stops the reminder poller and closes the backend. Subclasses either
 * launch MainActivity with an intent and wait with await, or call showShell on a plain
 * ComponentActivity with a page state they keep and inspect afterwards.
 */
package com.belnerel.liveassistant.start

import android.app.NotificationManager
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import org.robolectric.RuntimeEnvironment
import com.belnerel.liveassistant.BossLiveAssistantAppContent
import com.belnerel.liveassistant.BottomTab
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.MainActivity
import com.belnerel.liveassistant.SecondaryPageSource
import com.belnerel.liveassistant.SubPage
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorReminderPoller
import com.belnerel.liveassistant.data.remote.AppUpdateInfo
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.ui.mine.VoiceCenterMode
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.BackendStub

// Each class launches MainActivity once: the app's DataStores outlive a test in one JVM, and a second
// launch in the same JVM never gets past the migration check.
abstract class MainActivityTestBase {
    protected val stub = BackendStub()
    protected val app = RuntimeEnvironment.getApplication()
    protected val store = BossBackendSettingsStore(app)

    init {
        // Runs in the constructor, before any test body, so a launched activity's first settings
        // read already finds the backend's URL.
        runBlocking { store.saveBaseUrl(stub.baseUrl) }
    }

    @After
    fun tearDown() {
        // Stops the reminder poller a launched MainActivity may have started, before the backend
        // it talks to is closed.
        DirectorReminderPoller.stop(app)
        stub.close()
    }

    protected fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ComposeScreen {
        // setup() takes the activity through create, start and resume, so its Compose content
        // exists when the ComposeScreen wraps the decor view.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return ComposeScreen(activity.window.decorView)
    }

    /** Lets the migration, backend calls and store writes finish until [done] holds. */
    protected fun await(screen: () -> ComposeScreen, done: (ComposeScreen) -> Boolean) {
        // At most 300 rounds with a 20 ms sleep each, so at least 6 seconds before failing; screen
        // is called afresh every round.
        repeat(300) {
            val s = screen()
            s.idle(20)
            if (done(s)) return
            Thread.sleep(20)
        }
        error("never got there; texts: ${screen().texts()}")
    }

    /**
     * The three bottom tab labels: the start test needs all of them shown, the share test needs
     * them not all shown.
     */
    protected val tabs = listOf("直播助手", "直播配置", "我的")

    /**
     * Composes BossLiveAssistantAppContent with fresh states except page, which the caller keeps,
     * so a test can read page.value afterwards to see where navigation went; the rest start on the
     * MINE tab and source, with the shared store and this activity.
     */
    protected fun showShell(activity: ComponentActivity, page: MutableState<SubPage?>) = activity.setContent {
        BossLiveAssistantAppContent(
            page, mutableStateOf("basic"), mutableStateOf(SecondaryPageSource.MINE),
            mutableStateOf(BottomTab.MINE), mutableStateOf(SecondaryPageSource.MINE), mutableStateOf(false),
            mutableStateOf(false), "", {}, mutableStateOf(""), mutableStateOf(SecondaryPageSource.DIRECTOR),
            mutableStateOf(""), mutableStateOf(""), mutableStateOf(VoiceCenterMode.LIBRARY), store,
            mutableStateOf(false), MainScope(), activity, mutableStateOf(false),
            mutableStateOf<AppUpdateInfo?>(null), mutableStateOf(-1), mutableStateOf(false), mutableStateOf(false),
        )
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest : MainActivityTestBase() {
    @Test
    fun startsMigratesAndShowsTheThreeTabs() {
        val screen = launch()
        // Passing means the first launch got past the migration and showed every tab.
        await({ screen }) { it.texts().containsAll(tabs) }
    }

    @Test
    fun everySubPageOpensFromTheShell() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val screen = ComposeScreen(activity.window.decorView)
        // Each page is composed afresh from the shell's state; a page that throws fails the test.
        for (page in SubPage.entries) {
            showShell(activity, mutableStateOf(page))
            screen.idle(50)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ShellSystemBackTest : MainActivityTestBase() {
    @Test
    fun systemBackOnTheContentFactoryReturnsToTheConfigCentre() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val screen = ComposeScreen(activity.window.decorView)
        // Starts on CONTENT_FACTORY; the shell's back handling must write DIRECTOR_CONFIG_CENTER
        // into this same state object.
        val page = mutableStateOf<SubPage?>(SubPage.CONTENT_FACTORY)
        showShell(activity, page)
        screen.idle(50)
        activity.onBackPressedDispatcher.onBackPressed()
        screen.idle(50)
        assertEquals(SubPage.DIRECTOR_CONFIG_CENTER, page.value)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityShareTest : MainActivityTestBase() {
    @Test
    fun sharedTextOpensTheConfigCentre() {
        val link = "7.43 复制打开抖音，看看直播 https://v.douyin.com/iAbCdEf/"
        // An ACTION_SEND plain-text intent carrying a room link; the activity must open 导播配置中心
        // instead of the tabbed home, which the assertion below checks by the tabs not all
        // showing.
        val screen = launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link))
        await({ screen }) { s -> s.texts().contains("导播配置中心") }
        assertTrue(!screen.texts().containsAll(tabs))
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityUpdateTest : MainActivityTestBase() {
    @Test
    fun higherMinVersionForcesTheUpdateWhichDownloadsAndInstalls() {
        // 200,000 bytes of a repeating 0 to 250 pattern give the release a body of known size.
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        // Version code 22600 with a minimum of 22595; the assertions below expect this release to
        // make the update mandatory.
        stub.publishRelease(22600, "22.6.0", "修复若干问题", apk, minVersionCode = 22595)
        // Installs from unknown sources are allowed up front, so the flow after 去更新 can reach the
        // install intent checked below.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val main = launch()
        await({ main }) { ShadowDialog.getLatestDialog() != null }
        // The update prompt is a dialog, so its texts are read from the dialog window's decor
        // view, not the activity's.
        val dialog = ComposeScreen(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(dialog.texts().contains("当前应用版本已不可用，请立即升级"))
        assertTrue(dialog.texts().any { "最新版本：22.6.0" in it && "修复若干问题" in it })
        dialog.click("去更新")
        var started: Intent? = null
        // nextStartedActivity consumes each intent it returns, so the first non-null one is kept
        // in started for the assertions.
        await({ dialog }) { started = shadowOf(app).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityReminderTest : MainActivityTestBase() {
    @Test
    fun aBackendReminderBecomesANotificationThatOpensMainActivity() {
        val login = runBlocking { BossBackendClient().login(stub.baseUrl, "13800000009", "secret1").getOrThrow() }
        // The session is stored before launch, so the started activity reaches the backend as this
        // account.
        runBlocking { store.saveLoginSession(login.token, login.accountId) }
        val screen = launch()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        await({ screen }) { notifications.allNotifications.isNotEmpty() }
        // single() requires exactly one notification to have been posted.
        val n = notifications.allNotifications.single()
        assertEquals("服务未开通，开通后才能开始直播", n.extras.getCharSequence("android.text").toString())
        // The content intent is checked through the PendingIntent's saved intent, which must
        // target MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }
}
