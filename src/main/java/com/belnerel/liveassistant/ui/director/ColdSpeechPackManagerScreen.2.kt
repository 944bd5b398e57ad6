package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.ScriptEntryContentType
import com.belnerel.liveassistant.domain.model.ScriptEntryGenerationStatus
import com.belnerel.liveassistant.domain.model.SpeechPack
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository

// Saves a batch of uploaded audio files as script entries of the pack, then
// updates the feedback text and clears the pending upload list.
internal fun saveBatchUploads(
    pack: SpeechPack?,
    scope: CoroutineScope,
    pendingUploadUris: MutableState<List<Uri>>,
    entries: List<ScriptEntry>,
    context: Context,
    configId: String,
    entryStore: ScriptEntryStore,
    feedback: MutableState<String>,
    batchLabelInput: String,
) {
    val targetPack = pack ?: return
    val uris = pendingUploadUris.readPendingUploadUris()
    if (uris.isEmpty()) return
    // Labels match files by line index; a missing or blank line gets the fallback name.
    val labels = batchLabelInput.split("\n")
    scope.launch {
        val maxAudioBytes = 20 * 1024 * 1024L
        val maxBatchBytes = 200 * 1024 * 1024L
        var totalBatchBytes = 0L
        var successCount = 0
        val createdEntries = mutableListOf<ScriptEntry>()
        uris.forEachIndexed { index, uri ->
            // Lines without a label fall back to a timestamp, or to a numbered name if formatting fails
            val label = labels.getOrNull(index)?.trim().orEmpty().ifBlank {
                try {
                    SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                } catch (e: Exception) {
                    "音频 ${index + 1}"
                }
            }
            // Each file fails on its own, so one bad file is logged and the rest still upload.
            runCatching {
                // The check reserves room for a whole maximum-size file before reading, so the
                // batch stops once more than 180MB is saved; at 181MB, 181 + 20 > 200 rejects
                // every later file.
                if (totalBatchBytes + maxAudioBytes > maxBatchBytes) error("批量上传总大小超过 200MB 上限")
                val bytes = readBoundedAudioBytes(context, uri, maxAudioBytes) ?: error("音频超过 20MB 或读取失败")
                val mime = audioMimeOf(bytes) ?: error("仅支持 MP3/WAV 音频文件")
                val extension = if (mime == "audio/wav") ".wav" else ".mp3"
                val outputDir = File(context.filesDir, "cold_speech_pack_audio/${targetPack.id}").apply { mkdirs() }
                val outputFile = File(outputDir, "${UUID.randomUUID()}$extension")
                outputFile.writeBytes(bytes)
                // Only a written file counts toward the batch total, so a rejected file uses none
                // of the budget.
                totalBatchBytes += bytes.size.toLong()
                val entry = ScriptEntry(
                    id = UUID.randomUUID().toString(),
                    configId = configId,
                    folderId = "cold_scene",
                    packId = targetPack.id,
                    contentType = ScriptEntryContentType.AUDIO_FILE,
                    title = label,
                    filePath = outputFile.absolutePath,
                    enabled = true,
                    sortOrder = entries.maxOfOrNull { it.sortOrder }?.plus(1)?.plus(createdEntries.size) ?: createdEntries.size,
                    generationSource = "CUSTOMER_AUDIO_UPLOAD",
                    generationStatus = ScriptEntryGenerationStatus.READY,
                )
                entryStore.save(entry)
                createdEntries += entry
            }.onSuccess { successCount += 1 }.onFailure { error ->
                Log.e("ColdSpeechPack", "批量音频上传失败 index=$index uri=$uri", error)
            }
        }
        if (createdEntries.isNotEmpty()) applyActivePack(context, configId, feedback, targetPack, entries + createdEntries)
        feedback.setFeedback("已添加 ${successCount} 个音频${if (successCount < uris.size) "，失败 ${uris.size - successCount} 个（格式/大小不符或读取失败）" else ""}。")
        // The pending list is cleared even when some files failed.
        pendingUploadUris.setPendingUploadUris(emptyList())
    }
}

// Tries generation up to 3 times, waiting 800 ms between failed attempts.
private suspend fun retryGenerate(
    repo: StaticScriptEntryGenerationRepository,
    entry: ScriptEntry,
    voiceId: String? = null
): Result<ScriptEntry> {
    var lastError: Throwable? = null
    repeat(3) { attempt ->
        val result = repo.generate(entry, voiceId = voiceId)
        // The first success returns at once, so the remaining attempts and waits are skipped.
        if (result.isSuccess) return result
        lastError = result.exceptionOrNull()
        // No delay follows the third attempt, so a full failure waits at most 1.6 s beyond the
        // three generate calls.
        if (attempt < 2) {
            delay(800L)
        }
    }
    // The fallback keeps the failure non-null if no error was recorded.
    return Result.failure(lastError ?: IllegalStateException("未执行"))
}
