/*
 * Generates audio for one script entry while holding a permit from a semaphore shared with its
 * sibling tasks, so the permit count caps how many generations run at once. Each success bumps a
 * shared counter, and the Result is returned whether it succeeded or failed.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.SpeechPack

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** 单条生成任务：获取 semaphore 后尝试生成一条音频，失败不影响同批其他项。 */
internal class ColdSpeechPackEntryGenerator(
    private val semaphore: Semaphore,
    private val entry: ScriptEntry,
    private val pack: SpeechPack,
    private val generator: StaticScriptEntryGenerationRepository,
    private val succeededCount: AtomicInteger,
) {
    suspend operator fun invoke(): Result<ScriptEntry> =
        semaphore.withPermit {
            // A blank voice id becomes null instead of being passed on.
            val voice = pack.voiceId.takeIf { it.isNotBlank() }
            val result =
                retryGenerate(generator = generator, entry = entry, voice = voice)
            if (result.isSuccess) succeededCount.incrementAndGet()
            result
        }
}
