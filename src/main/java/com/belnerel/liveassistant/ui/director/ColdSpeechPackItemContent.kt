/*
 * Renders one speech pack as a card showing its status, its audio readiness and a row of actions:
 * switch to it, retry generation (drafts only), rename and delete. All actions share
 * switchingPackId as a busy marker. An empty string means idle, and starting a switch or retry
 * writes this pack's id, which disables the buttons in any card sharing that state. Switching and
 * retrying run as coroutines in the supplied scope. Rename and delete only record the target pack
 * and raise a flag for the caller to act on.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.data.local.SpeechPackStore
import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.SpeechPack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes plain values describing the pack plus MutableState holders; writing to those holders is
 * how requests and progress leave the card.
 */
internal class ColdSpeechPackItemContent(
    private val isActive: Boolean,
    private val isDraft: Boolean,
    private val pack: SpeechPack,
    private val ready: Int,
    private val count: Int,
    private val packPlayable: Boolean,
    private val switchingPackId: MutableState<String>,
    private val scope: CoroutineScope,
    private val entries: State<List<ScriptEntry>>,
    private val configId: String,
    private val context: Context,
    private val feedback: MutableState<String>,
    private val packEntries: List<ScriptEntry>,
    private val generator: StaticScriptEntryGenerationRepository,
    private val entryStore: ScriptEntryStore,
    private val packStore: SpeechPackStore,
    private val packActionTarget: MutableState<SpeechPack?>,
    private val showRenamePack: MutableState<Boolean>,
    private val showDeletePack: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // isActive is checked before isDraft, so a pack flagged as both is labelled as the
            // current one.
            val prefix = when {
                isActive -> "✓ 当前使用"
                isDraft -> "草稿"
                else -> "备用话术包"
            }
            // For an active pack named A with 3 of 5 audio files ready, this reads "✓ 当前使用：A（音频
            // 3/5）".
            Text(
                "$prefix：${pack.packName}（音频 $ready/$count）",
                fontWeight = FontWeight.Medium,
            )
            if (isDraft) {
                Text(
                    "草稿：该包没有任何可播放的音频（生成失败），未启用。点击「重试生成」成功后会自动启用并切换。",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Reading the state's value during composition subscribes this card, so every
                // enabled flag below is recomputed whenever any pack starts or finishes an
                // operation.
                val switching = switchingPackId.value
                OutlinedButton(
                    onClick = {
                        switchingPackId.value = pack.id
                        scope.launch {
                            // The marker is set before launching, so the buttons disable on the
                            // next recomposition even before this coroutine runs. Clearing it on
                            // this path is left to the switch routine, which receives the same
                            // holder.
                            ColdSpeechPackSwitchAndApply(
                                pack = pack,
                                entries = entries,
                                configId = configId,
                                context = context,
                                feedback = feedback,
                                switchingPackId = switchingPackId,
                            ).invoke()
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !isActive && switching.isEmpty() && packPlayable,
                ) {
                    // Builds the label object and invokes it with this RowScope as receiver. The
                    // label also gets the shared marker.
                    ColdSpeechPackSwitchButtonLabel(isActive, pack, switchingPackId)(this)
                }
                if (isDraft) {
                    TextButton(
                        onClick = {
                            switchingPackId.value = pack.id
                            scope.launch {
                                // The marker is cleared in invokeOnCompletion, so it resets
                                // whether generation returns normally, throws or is cancelled.
                                generateAndActivatePack(
                                    packEntries = packEntries,
                                    pack = pack,
                                    entryStore = entryStore,
                                    configId = configId,
                                    packStore = packStore,
                                    feedback = feedback,
                                    generator = generator,
                                    context = context,
                                )
                            }.invokeOnCompletion { switchingPackId.value = "" }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = switching.isEmpty(),
                    ) { Text("重试生成") }
                }
                // Rename stays enabled for the active pack. The target is written before the flag
                // so the pack is already set when the flag turns true.
                TextButton(
                    onClick = {
                        packActionTarget.value = pack
                        showRenamePack.value = true
                    },
                    modifier = Modifier.weight(1f),
                    enabled = switching.isEmpty(),
                ) { Text("重命名") }
                // Delete is disabled for the active pack as well as while any operation runs,
                // which matches the note shown below the row.
                TextButton(
                    onClick = {
                        packActionTarget.value = pack
                        showDeletePack.value = true
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !isActive && switching.isEmpty(),
                ) { Text("删除") }
            }
            if (isActive) {
                Text(
                    "当前使用的包不能删除，请先切换到其它包。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
