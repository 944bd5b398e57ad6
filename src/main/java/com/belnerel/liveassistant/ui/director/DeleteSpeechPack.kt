/*
 * Deletes a cold-scene speech pack in one of two modes, reporting each outcome through feedback. A
 * recycled pack is removed for good, together with its entries and their local audio files. A live
 * pack is moved to the recycle bin only if another pack exists and the module is not bound to it.
 * It then hands activity to the first remaining pack.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.data.local.SpeechPackStore
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.SpeechPack
import java.io.File
import kotlinx.coroutines.flow.first

internal suspend fun deleteSpeechPack(
    isRecycled: Boolean,
    coldPacks: List<SpeechPack>,
    target: SpeechPack,
    packStore: SpeechPackStore,
    feedback: MutableState<String>,
    context: Context,
    configId: String,
    entries: State<List<ScriptEntry>>,
    entryStore: ScriptEntryStore
) {
    if (isRecycled) {
        val packEntries = entries.value.filter {
            it.configId == configId && it.moduleType == "cold_scene" && it.packId == target.id
        }
        // Blank audio paths are skipped, so only entries with a stored file trigger a file delete.
        packEntries.forEach { entry ->
            entry.localAudioPath.takeIf(String::isNotBlank)?.let { File(it).delete() }
            entryStore.delete(entry.entryId)
        }
        packStore.purgePack(target.id)
        feedback.value = "“${target.packName}”已永久删除。"
        return
    }
    // A second pack is required because the first() call further down would throw if no other pack
    // existed.
    if (coldPacks.size <= 1) {
        feedback.value = "请先新建另一个话术包，再删除当前包。"
        return
    }
    // Re-read the pack currently bound to the cold scene module; failures count as unbound.
    val boundId = runCatching {
        DirectorTtsModuleStore(context.applicationContext)
            .modulesFlow(configId)
            .first()
            .firstOrNull { it.moduleKey == "cold_scene" }
            ?.boundSpeechPackId
            .orEmpty()
    }.getOrDefault("")
    // A failed read yields an empty id, which never matches, so deletion goes ahead.
    if (boundId == target.id) {
        feedback.value = "该包刚被切换为当前使用包，删除已取消。请先切换到其它包再删除。"
        return
    }
    packStore.deletePack(target.id)
    val next = coldPacks.first { it.id != target.id }
    val packEntries = entries.value.filter {
        it.configId == configId && it.moduleType == "cold_scene" && it.packId == next.id
    }
    applyActivePack(context, configId, feedback, next, packEntries)
    // This overwrites any message that applyActivePack set.
    feedback.value =
        "“${target.packName}”已移入回收站，并切换到“${next.packName}”。话术与音频已保留，可在回收站恢复。"
}
