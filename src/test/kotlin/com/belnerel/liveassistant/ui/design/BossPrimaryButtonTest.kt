package com.belnerel.liveassistant.ui.design

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.belnerel.liveassistant.ComposeScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Login, register, password change and entitlement refresh rely on a disabled button refusing taps. */
@RunWith(RobolectricTestRunner::class)
class BossPrimaryButtonTest {
    @Test
    fun enabledFalseDisablesTheButton() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            BossTheme(darkTheme = false) {
                BossPrimaryButton(text = "登录中...", onClick = {}, enabled = false)
                BossPrimaryButton(text = "刷新权益", onClick = {})
            }
        }
        val screen = ComposeScreen(activity.window.decorView)
        screen.idle()
        // The semantics click action runs even on a disabled node, so the Disabled flag is what a tap honours.
        val disabled = screen.nodes().filter { it.config.contains(SemanticsActions.OnClick) }
            .map { it.config.contains(SemanticsProperties.Disabled) }
        assertEquals(listOf(true, false), disabled)
    }
}
