/*
 * Chooses how to voice a template: play a fixed local recording, synthesize only a leading clause
 * that holds placeholders and then play the recording, or synthesize the whole text. Checks run in
 * order, and the first one that fails returns FullSentenceTts with a reason string.
 */
package com.belnerel.liveassistant.domain.audio

object HybridSpeechPlanner {

    /**
     * Matches placeholders like {name}: a letter or underscore, then letters, digits or
     * underscores.
     */
    private val variablePattern = Regex("\\{[A-Za-z_][A-Za-z0-9_]*}")
    /**
     * Zero-width lookbehind splits after each Chinese or ASCII punctuation mark, so the mark stays
     * on its clause: "Hi {name}, thanks!" gives "Hi {name}," and " thanks!".
     */
    private val clauseDelimiter = Regex("(?<=[，。！？；,.!?;])")

    fun plan(
        template: String,
        localFixedAudioPath: String,
        fixedVoice: VoiceSignature?,
        activeVoice: VoiceSignature?
    ): HybridSpeechPlan {
        val normalized = template.trim()
        if (normalized.isBlank()) {
            return HybridSpeechPlan.FullSentenceTts(
                text = "",
                reason = "话术为空"
            )
        }
        if (localFixedAudioPath.isBlank()) {
            return HybridSpeechPlan.FullSentenceTts(
                text = normalized,
                reason = "固定音频不存在"
            )
        }
        // A null fixedVoice counts as incompatible; otherwise canJoin decides.
        val compatible = fixedVoice != null && fixedVoice.canJoin(activeVoice)
        if (!compatible) {
            return HybridSpeechPlan.FullSentenceTts(
                text = normalized,
                reason = "音色参数不一致"
            )
        }
        // With no placeholders, the fixed recording covers the whole template.
        if (variablePattern.findAll(normalized).none()) {
            return HybridSpeechPlan.FixedAudio(localAudioPath = localFixedAudioPath)
        }
        val clauses = normalized.split(clauseDelimiter).filter { it.isNotBlank() }
        val variableClauses = clauses.filter { variablePattern.containsMatchIn(it) }
        // Zero or several clauses with placeholders both fall back here.
        if (variableClauses.size != 1) {
            return HybridSpeechPlan.FullSentenceTts(
                text = normalized,
                reason = "变量跨越多个自然语句"
            )
        }
        val dynamicClause = variableClauses.single()
        // substringBefore uses the first occurrence of the clause text. For "Hi {name}, thanks!"
        // the prefix is empty and the suffix is "thanks!", giving DynamicThenFixed("Hi {name},").
        val prefix = normalized.substringBefore(dynamicClause).trim()
        if (prefix.isNotBlank()) {
            return HybridSpeechPlan.FullSentenceTts(
                text = normalized,
                reason = "变量不在首个自然语句"
            )
        }
        val suffix = normalized.removePrefix(dynamicClause).trim()
        if (suffix.isBlank()) {
            return HybridSpeechPlan.FullSentenceTts(
                text = normalized,
                reason = "没有可复用的固定尾句"
            )
        }
        return HybridSpeechPlan.DynamicThenFixed(
            dynamicClause = dynamicClause,
            localFixedAudioPath = localFixedAudioPath
        )
    }
}
