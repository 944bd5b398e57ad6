/*
 * Builds a cold-scene speech pack from the AI preview texts, stores it as a draft with one entry
 * per non-blank text, then generates audio entry by entry. The pack is activated only if at least
 * one stored entry has playable audio afterwards; otherwise it stays a draft. The UI state holders
 * are used in order: the name and preview items are read, progress is advanced, the generating and
 * preview flags are cleared, and feedback is set last.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.data.local.SpeechPackStore
import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.ScriptEntryContentType
import com.belnerel.liveassistant.domain.model.ScriptEntryGenerationStatus
import com.belnerel.liveassistant.domain.model.effectiveScriptGenerationCharacterCount
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.SpeechPackLifecycle
import com.belnerel.liveassistant.domain.model.SpeechPackSourceType

import java.util.UUID

import kotlinx.coroutines.flow.first

internal suspend fun saveColdSpeechPackAndGenerate(
    config: DirectorConfig?,
    configId: String,
    entryStore: ScriptEntryStore,
    packStore: SpeechPackStore,
    pendingAiPackName: MutableState<String>,
    aiPreviewItems: MutableState<List<AiPreviewTextItem>>,
    context: Context,
    aiPackVoiceId: MutableState<String>,
    aiPackVoiceName: MutableState<String>,
    generator: StaticScriptEntryGenerationRepository,
    aiAudioProgress: MutableState<Int>,
    aiAudioGenerating: MutableState<Boolean>,
    showAiPreview: MutableState<Boolean>,
    feedback: MutableState<String>
) {
    val packName = pendingAiPackName.value.trim().ifBlank { "AI冷场包" }
    // Texts are trimmed and blank ones are dropped, so 5 preview items with 2 blanks give 3
    // entries.
    val texts = aiPreviewItems.value
        .map { it.text.trim() }
        .filter { it.isNotBlank() }
    // Any failure while reading the settings yields null, and the voice fields then fall back to
    // empty strings.
    val basicSettings = runCatching {
        DirectorBasicSettingsStore(context.applicationContext)
            .settingsFlow.first()
            .firstOrNull { it.configId == configId }
    }.getOrNull()
    val pack = SpeechPack(
        id = UUID.randomUUID().toString(),
        configId = configId,
        configName = config?.configName.orEmpty(),
        packName = packName,
        moduleCounts = mapOf("cold_scene" to texts.size),
        sourceType = SpeechPackSourceType.IMPORTED,
        // 语音优先取界面所选，为空时取该配置的基础设置。
        voiceId = aiPackVoiceId.value.ifBlank { basicSettings?.voiceId.orEmpty() },
        voiceName = aiPackVoiceName.value.ifBlank { basicSettings?.voiceName.orEmpty() },
        lifecycle = SpeechPackLifecycle.DRAFT
    )
    // sortOrder follows the filtered order, and each entry gets its own generation request id.
    val entries = texts.mapIndexed { index, text ->
        ScriptEntry(
            entryId = UUID.randomUUID().toString(),
            configId = configId,
            moduleType = "cold_scene",
            packId = pack.id,
            contentType = ScriptEntryContentType.TEXT_GENERATED_AUDIO,
            textContent = text,
            sortOrder = index,
            createdBy = "QWEN_COLD_PACK",
            generationRequestId = UUID.randomUUID().toString(),
            generatedCharacterCount = effectiveScriptGenerationCharacterCount(text),
            generationStatus = ScriptEntryGenerationStatus.DRAFT
        )
    }
    // Entries and the pack are stored before any audio is generated, so a draft exists even if
    // generation fails partway.
    entryStore.saveAll(entries)
    packStore.savePack(pack)

    // 逐条生成音频，统计成功条数并推进进度。
    var successCount = 0
    entries.forEach { entry ->
        val result = runCatching { generator.generate(entry, voiceOverride = pack.voiceId.takeIf { it.isNotBlank() }).getOrThrow() }
        if (result.isSuccess) successCount += 1
        // Progress advances for failed entries as well, so it always grows by entries.size.
        aiAudioProgress.value += 1
    }
    // 重新读取本包条目，检查是否有可播放的音频。
    val packEntries = entryStore.entriesFor(configId, "cold_scene").filter { it.packId == pack.id }
    // Activation depends on the re-read entries' audio, not on successCount.
    val packHasTtsEntry = packEntries.any { isPlayableAudio(it) }

    aiAudioGenerating.value = false
    showAiPreview.value = false
    aiPreviewItems.value = emptyList()

    // With no texts at all, packEntries is empty and this draft branch is taken.
    if (!packHasTtsEntry) {
        // 没有可播放条目：保持 DRAFT 草稿态，不启用。
        feedback.value = "“$packName”已保存为草稿（全部条目音频生成失败，未启用，避免冷场静音）。请在话术包列表的草稿卡片点击「重试生成」。"
        return
    }
    // 至少有一条可播放：把整包标为 ACTIVE 并启用。
    val activePack = pack.copy(lifecycle = SpeechPackLifecycle.ACTIVE, updatedAt = System.currentTimeMillis())
    packStore.savePack(activePack)
    applyActivePack(context, configId, feedback, activePack, packEntries)
    feedback.value = "“$packName”已生成并启用：${successCount}/${entries.size} 条音频成功；失败条目可在列表中单独重试。"
}
