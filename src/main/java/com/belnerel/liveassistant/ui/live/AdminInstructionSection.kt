/*
 * Renders the admin-instruction panel. It shows the active instruction, if any, and a text field
 * capped at RuntimeInstruction.MAX_LENGTH. A send button launches an AdminBroadcastCoroutine in
 * the supplied scope. A clear button drops the active instruction. The adminInstructionText and
 * feedback states are shared between this UI and the launched coroutine, so edits and status
 * messages show up on both sides.
 */
package com.belnerel.liveassistant.ui.live

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.RuntimeInstructionStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.RuntimeInstruction
import com.belnerel.liveassistant.domain.model.SoftwareDirectorTerminal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the panel's dependencies. Each recomposition calls invoke, which reads the State holders,
 * so the panel redraws when the instruction or the text changes.
 */
internal class AdminInstructionSection(
    private val selectedPlan: DirectorConfigRecord?,
    private val scope: CoroutineScope,
    private val runtimeInstructionStore: RuntimeInstructionStore,
    private val terminal: State<SoftwareDirectorTerminal?>,
    private val context: Context,
    private val backendSettingsStore: BossBackendSettingsStore,
    private val backendClient: BossBackendClient,
    private val activeInstruction: State<RuntimeInstruction?>,
    private val adminInstructionText: MutableState<String>,
    private val feedback: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("管理员最高指令", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // Read once so the message and its colour below come from the same snapshot.
            val instruction = activeInstruction.value
            Text(
                text = if (instruction == null) {
                    "暂无管理员指令。发送后不会被朗读；它会先打断当前播放，再按最高级规则执行，原有队列保持不变。"
                } else {
                    "当前生效：${instruction.instructionText}"
                },
                color = if (instruction == null) {
                    // With no instruction, the explanatory hint is drawn in the muted variant
                    // colour.
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    // An active instruction is drawn in the error colour so it stands out.
                    MaterialTheme.colorScheme.error
                },
                style = MaterialTheme.typography.bodySmall,
            )
            // The onValueChange handler truncates input rather than rejecting it, so a paste
            // longer than MAX_LENGTH keeps only its first MAX_LENGTH characters.
            OutlinedTextField(
                value = adminInstructionText.value,
                onValueChange = { adminInstructionText.value = it.take(RuntimeInstruction.MAX_LENGTH) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("发送给管理员触发器") },
                placeholder = { Text("输入 2-500 字，立即插入最高指令") },
                minLines = 3,
            )
            // Enabled only when a plan is selected and the trimmed text has at least MIN_LENGTH
            // characters, so leading or trailing spaces never count toward the minimum.
            Button(
                onClick = {
                    scope.launch {
                        // Each click builds a fresh coroutine object with the current dependencies
                        // and invokes it at once inside the launched job.
                        AdminBroadcastCoroutine(
                            selectedPlan = selectedPlan,
                            runtimeInstructionStore = runtimeInstructionStore,
                            backendSettingsStore = backendSettingsStore,
                            adminInstructionText = adminInstructionText,
                            terminal = terminal,
                            context = context,
                            backendClient = backendClient,
                            scope = scope,
                            feedback = feedback,
                        )()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = adminInstructionText.value.trim().length >= RuntimeInstruction.MIN_LENGTH && selectedPlan != null,
            ) { Text("立即发送管理员最高指令") }
            // The clear action exists only while an instruction is active.
            if (activeInstruction.value != null) {
                // Clears by the instructionId of the instruction active at click time, then sets
                // feedback right after the store call returns.
                TextButton(
                    onClick = {
                        runtimeInstructionStore.clearInstruction(activeInstruction.value!!.instructionId)
                        feedback.value = "管理员最高指令已清除。"
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("立即清除管理员指令") }
            }
        }
    }
}
