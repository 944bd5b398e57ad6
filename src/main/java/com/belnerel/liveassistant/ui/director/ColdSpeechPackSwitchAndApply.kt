/*
 * Switches the active cold-scene speech pack. It selects the pack's entries from the in-memory
 * entry state and applies the pack. It then drops queued cold-scene audio, clears the switching
 * marker and reports success.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator

/** 切换冷场话术包：应用新包并清掉待播的冷场候选。 */
internal class ColdSpeechPackSwitchAndApply(
    private val pack: SpeechPack,
    private val entries: State<List<ScriptEntry>>,
    private val configId: String,
    private val context: Context,
    private val feedback: MutableState<String>,
    private val switchingPackId: MutableState<String>,
) {
    suspend fun invoke() {
        // Filters the current State snapshot by config, by the cold_scene module and by this
        // pack's id.
        val packEntries =
            entries.value.filter {
                it.configId == configId &&
                    it.moduleType == "cold_scene" &&
                    it.packId == pack.id
            }
        applyActivePack(
            context = context,
            configId = configId,
            feedback = feedback,
            pack = pack,
            packEntries = packEntries,
        )
        // 清掉切换前已入队、尚未播放的冷场候选。
        LiveAudioPlaybackCoordinator.clearPendingScene(LiveAudioSceneType.COLD_SCENE)
        // Resetting to empty ends the 切换中… label on this pack's button.
        switchingPackId.value = ""
        feedback.value = "已切换到“${pack.packName}”，直播中立即生效（旧包冷场不再播）。"
    }
}
