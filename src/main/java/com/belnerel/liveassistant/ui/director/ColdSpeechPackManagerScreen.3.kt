package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.data.local.SpeechPackStore
import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.ScriptEntryGenerationStatus
import com.belnerel.liveassistant.domain.model.SpeechPack
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream

// 新建语音包名称确认：关闭对话框，名称非空时异步创建
private fun onNameConfirmed(
    scope: kotlinx.coroutines.CoroutineScope,
    showNameDialog: MutableState<Boolean>,
    config: DirectorConfig,
    modelId: String,
    packStore: SpeechPackStore,
    context: Context,
    generationMessage: MutableState<String>,
    name: String,
) {
    showNameDialog.value = false
    if (name.isBlank()) return
    scope.launch {
        try {
            val pack = packStore.createPack(name = name.trim(), config = config, modelId = modelId)
            generationMessage.value = "${pack.name} 已创建"
        } catch (e: Exception) {
            generationMessage.value = "创建失败：${e.message ?: "未知错误"}"
        }
    }
}

// 追加台词文本确认：文本非空且已选语音包时异步生成
private fun onScriptTextConfirmed(
    editingPack: SpeechPack?,
    scope: kotlinx.coroutines.CoroutineScope,
    showScriptTextDialog: MutableState<Boolean>,
    scriptStore: ScriptEntryStore,
    modelId: String,
    scriptRepository: StaticScriptEntryGenerationRepository,
    context: Context,
    generationMessage: MutableState<String>,
    text: String,
) {
    showScriptTextDialog.value = false
    if (text.isBlank()) return
    // With no pack selected, the dialog closes and nothing is added.
    val pack = editingPack ?: return
    scope.launch {
        try {
            // Blank lines are dropped, and since text is not blank, at least one entry results.
            // The index keeps ids unique within one submit that shares the same millisecond.
            val newEntries =
                text.lines().map { it.trim() }.filter { it.isNotEmpty() }.mapIndexed { i, entryText ->
                    ScriptEntry(
                        id = "entry-${pack.id}-${System.currentTimeMillis()}-${i}",
                        packId = pack.id,
                        text = entryText,
                        scene = ScriptEntry.Scene.OTHER,
                    )
                }
            // Entries are stored before generation, so they stay stored even if generation fails.
            scriptStore.appendEntries(newEntries)

            scriptRepository.generateStaticEntriesForPack(
                pack = pack,
                entries = newEntries,
                modelId = modelId,
            ) { progress ->
                generationMessage.value = progress.message
            }.onFailure { generationMessage.value = "生成失败：${it.message ?: "硬剧本音频生成失败"}" }
                .onSuccess {
                    // Replaces the last progress message.
                    generationMessage.value = "已追加 ${newEntries.size} 条台词"
                }
        } catch (e: Exception) {
            generationMessage.value = "台词生成失败：${e.message ?: "未知错误"}"
        }
    }
}

// 单条台词文本修改确认：文本非空时异步更新并重新生成
private fun onEntryTextConfirmed(
    scope: kotlinx.coroutines.CoroutineScope,
    showEntryTextDialog: MutableState<ScriptEntry?>,
    entry: ScriptEntry,
    scriptStore: ScriptEntryStore,
    selectedPack: SpeechPack?,
    allPacks: List<SpeechPack>,
    scriptRepository: StaticScriptEntryGenerationRepository,
    context: Context,
    modelId: String,
    generationMessage: MutableState<String>,
    newText: String,
) {
    showEntryTextDialog.value = null
    if (newText.isBlank()) return
    scope.launch {
        try {
            // The entry's own pack is preferred. The selected pack is used only when that lookup
            // fails.
            val pack = allPacks.find { it.id == entry.packId } ?: selectedPack
            if (pack == null) {
                generationMessage.value = "未找到所属语音包"
                return@launch
            }
            // Reset to DRAFT and clear the old error so the status reflects the new text until
            // generation finishes.
            val updated =
                entry.copy(
                    text = newText.trim(),
                    generationStatus = ScriptEntryGenerationStatus.DRAFT,
                    generationError = null,
                )
            scriptStore.updateEntry(updated)
            scriptRepository.generateStaticEntriesForPack(
                pack = pack,
                entries = listOf(updated),
                modelId = modelId,
            ) { progress ->
                generationMessage.value = progress.message
            }.onFailure { generationMessage.value = "台词生成失败：${it.message ?: "未知错误"}" }
                .onSuccess {
                    generationMessage.value = "台词已更新"
                }
        } catch (e: Exception) {
            generationMessage.value = "台词更新失败：${e.message ?: "未知错误"}"
        }
    }
}

// 语音包文本修改确认：先取出并清空正在编辑的语音包，文本非空时异步保存
private fun onPackTextConfirmed(
    scope: kotlinx.coroutines.CoroutineScope,
    showPackTextDialog: MutableState<Boolean>,
    editingPack: MutableState<SpeechPack?>,
    packStore: SpeechPackStore,
    pack: SpeechPack?,
    allPacks: List<SpeechPack>,
    context: Context,
    modelId: String,
    generationMessage: MutableState<String>,
    newText: String,
) {
    showPackTextDialog.value = false
    // The editing pack is taken and cleared even when the text is blank, so cancelling also drops
    // it. If no pack is being edited, the dialog just closes.
    val editing = editingPack.value ?: return
    editingPack.value = null
    if (newText.isBlank()) return
    scope.launch {
        try {
            packStore.updatePack(editing.copy(name = newText.trim()))
            generationMessage.value = "语音包已更新"
        } catch (e: Exception) {
            generationMessage.value = "更新失败：${e.message ?: "未知错误"}"
        }
    }
}

/**
 * Whole values drop the decimal part: 2.0 gives "2" and 1.5 gives "1.5". Within 1e-6 counts as
 * whole, so 2.0000001 gives "2".
 */
private fun fmtHour(h: Double): String = if (kotlin.math.abs(h - kotlin.math.round(h)) < 1e-6) kotlin.math.round(h).toLong().toString() else h.toString()

// 读取音频字节，超过 maxBytes 时返回 null
private fun readBoundedAudioBytes(
    context: Context,
    uri: Uri,
    maxBytes: Long,
): ByteArray? =
    context.contentResolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // `use` is inline, so this return leaves the whole function with null after closing
            // the stream. The count is checked before writing, so no byte past maxBytes is ever
            // buffered.
            if (total > maxBytes) return null
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    }

// 按文件头识别 WAV / MP3
private fun audioMimeOf(bytes: ByteArray): String? {
    // Twelve bytes are needed because the WAVE tag sits at offsets 8–11. Any shorter input yields
    // null, even one starting with ID3 or a frame sync.
    if (bytes.size < 12) return null
    return when {
        // RIFF at 0–3 and WAVE at 8–11. Bytes 4–7 hold the chunk size and are not checked.
        bytes[0] == 'R'.code.toByte() && bytes[1] == 'I'.code.toByte() &&
            bytes[2] == 'F'.code.toByte() && bytes[3] == 'F'.code.toByte() &&
            bytes[8] == 'W'.code.toByte() && bytes[9] == 'A'.code.toByte() &&
            bytes[10] == 'V'.code.toByte() && bytes[11] == 'E'.code.toByte() ->
            "audio/wav"
        // An ID3 tag header comes before the MP3 frames.
        bytes[0] == 'I'.code.toByte() && bytes[1] == 'D'.code.toByte() &&
            bytes[2] == '3'.code.toByte() -> "audio/mpeg"
        // MPEG frame sync: 0xFF followed by a byte whose top three bits are set (11 sync bits in
        // total).
        bytes[0] == 0xFF.toByte() && (bytes[1].toInt() and 0xE0) == 0xE0 -> "audio/mpeg"
        else -> null
    }
}

/** 台词的生成状态展示文案。 */
internal fun com.belnerel.liveassistant.domain.model.ScriptEntry.generationStatusText(): String =
    when (generationStatus) {
        ScriptEntryGenerationStatus.DRAFT -> "待生成"
        ScriptEntryGenerationStatus.RESERVED, ScriptEntryGenerationStatus.GENERATING -> "生成中"
        ScriptEntryGenerationStatus.READY -> "音频文件缺失"
        ScriptEntryGenerationStatus.FAILED -> "生成失败"
    }

@Composable
private fun ColdPackTextDialog(
    title: String,
    initial: String,
    hint: String,
    onConfirm: (String) -> Unit,
) {
    // Keyed on title and initial, so reopening the dialog with other values resets the field.
    val text = remember(title, initial) { mutableStateOf(initial) }
    // Dismissing sends "", which every confirm handler treats as cancel because it closes its
    // dialog before the blank check.
    AlertDialog(
        onDismissRequest = { onConfirm("") },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(hint) },
                minLines = if (title.contains("批量")) 5 else 2,
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(text.value.trim()) },
                enabled = text.value.trim().isNotBlank(),
            ) { Text("确定") }
        },
        dismissButton = {
            TextButton(onClick = { onConfirm("") }) { Text("取消") }
        },
    )
}
