/*
 * Drives the director config center through DirectorConfigCenterHarness on the cold-scene tab,
 * covering two flows: editing a stored module item's text, and importing items from a picked text
 * file. In both flows the outcome is checked in the first module list that DirectorTtsModuleStore
 * emits for the harness's configId, not only on screen.
 */
package com.belnerel.liveassistant.director

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ModuleItemEditTest : DirectorConfigCenterHarness() {
    @Test
    fun moduleItemTextIsEditedAndSaved() {
        val item = DirectorTtsModuleItem("c1", DirectorTtsItemMode.FIXED_AUDIO, text = "欢迎来到直播间")
        runBlocking {
            // The module is stored before show, so the tab opens with the item already in place.
            DirectorTtsModuleStore(activity).upsertModule(
                configId, DirectorTtsModuleConfig("cold_scene", "冷场话术", DirectorTtsModuleType.FIXED_AUDIO, items = listOf(item)),
            )
        }
        val screen = show(tab = "cold")
        screen.await("欢迎来到直播间")
        screen.click("修改")
        // Index 0 targets the first text input on screen, which the test expects to be the editor
        // opened by the click above.
        screen.type(0, "欢迎新朋友来到直播间")
        screen.click("保存")
        // The text is kept although its audio can't be made: no voice is chosen for this config.
        screen.await("文字已保存，音频生成失败：请先选择主播音色")
        // first() takes the current stored list once instead of collecting the flow.
        val stored = runBlocking { DirectorTtsModuleStore(activity).modulesFlow(configId).first() }
        assertEquals("欢迎新朋友来到直播间", stored.single { it.moduleKey == "cold_scene" }.items.single().text)
    }
}

@RunWith(RobolectricTestRunner::class)
class ModuleItemImportTest : DirectorConfigCenterHarness() {
    @Test
    fun linesOfAPickedTextFileBecomeModuleItems() {
        // The blank middle line is expected to be dropped, so only two items come from this file.
        val file = File.createTempFile("cold", ".txt").apply { writeText("第一条冷场话术\n\n第二条冷场话术\n"); deleteOnExit() }
        val screen = show(tab = "cold")
        screen.await("从文件导入")
        screen.click("从文件导入")
        val shadow = shadowOf(activity)
        // Answers the picker activity the screen started with RESULT_OK and the file's Uri as
        // data.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        screen.await("第二条冷场话术")
        val stored = runBlocking { DirectorTtsModuleStore(activity).modulesFlow(configId).first() }
        // The expected list begins with a line the file does not contain, so imported lines are
        // added after the module's existing item, in file order.
        assertEquals(listOf("欢迎新来的家人", "第一条冷场话术", "第二条冷场话术"), stored.single { it.moduleKey == "cold_scene" }.items.map { it.text })
    }
}
