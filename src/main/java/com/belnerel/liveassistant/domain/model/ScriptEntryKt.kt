/*
 * Normalizes script text and counts its length in Unicode code points.
 */
@file:JvmName("ScriptEntryKt")

package com.belnerel.liveassistant.domain.model

fun normalizeScriptGenerationText(text: String): String {
    // Collapses every whitespace run to one space, then trims both ends.
    return text.replace(Regex("\\s+"), " ").trim()
}

fun effectiveScriptGenerationCharacterCount(text: String): Int {
    val normalized = normalizeScriptGenerationText(text)
    // Counting code points means a surrogate-pair emoji counts once: " a\n b " becomes "a b",
    // giving 3.
    return normalized.codePointCount(0, normalized.length)
}
