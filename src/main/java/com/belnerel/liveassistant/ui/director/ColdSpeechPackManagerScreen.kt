package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.ColdPackSwitchService
import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.ScriptEntryGenerationStatus
import com.belnerel.liveassistant.domain.model.SpeechPack
import java.io.File
import kotlinx.coroutines.delay

// An entry needs audio unless it is READY and its file is readable and at least 512 bytes long.
private fun entryNeedsAudio(entry: ScriptEntry): Boolean =
    entry.generationStatus != ScriptEntryGenerationStatus.READY ||
        entry.localAudioPath.isBlank() ||
        !runCatching {
            // A file check that throws counts as unusable audio rather than failing the caller.
            val f = File(entry.localAudioPath)
            f.isFile && f.canRead() && f.length() >= 512L
        }.getOrDefault(false)

/**
 * Unlike entryNeedsAudio, this ignores generation status and requires the entry to be enabled.
 */
private fun isPlayableAudio(entry: ScriptEntry): Boolean =
    entry.enabled &&
        entry.localAudioPath.isNotBlank() &&
        runCatching {
            val f = File(entry.localAudioPath)
            f.isFile && f.canRead() && f.length() >= 512L
        }.getOrDefault(false)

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

private suspend fun applyActivePack(
    context: Context,
    sessionId: String,
    status: MutableState<String>,
    pack: SpeechPack,
    entries: List<ScriptEntry>,
) {
    ColdPackSwitchService.switchColdPack(context.applicationContext, sessionId, pack.id)
        .onSuccess { result ->
            status.value = if (result.voiceSwitched) {
                "已应用话术包「${result.packName}」（${result.itemCount} 条），" +
                    "音色已同步切换为「${pack.voiceName.ifBlank { pack.voiceId }}」"
            } else {
                "已应用话术包「${result.packName}」（${result.itemCount} 条）。" +
                    "该包未绑定音色，沿用当前音色。"
            }
        }
        .onFailure { error ->
            status.value = error.message ?: "应用话术包失败"
        }
}
