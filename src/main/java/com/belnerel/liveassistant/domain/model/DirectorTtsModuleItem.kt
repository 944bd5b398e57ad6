/*
 * Models one director TTS entry whose mode decides which of its text and audio fields apply. The
 * derived properties read only that mode's fields to give the text to show, the audio path to play
 * and whether a local clip is still missing.
 */
package com.belnerel.liveassistant.domain.model

import java.io.File

data class DirectorTtsModuleItem(
    val id: String,
    val mode: DirectorTtsItemMode,
    val enabled: Boolean = true,
    val text: String = "",
    val audioPath: String = "",
    val dynamicText: String = "",
    val fixedText: String = "",
    val fixedAudioPath: String = "",
    val templateText: String = "",
    val keywords: List<String> = emptyList(),
    val replyText: String = "",
    val productIndex: Int = 0,
    val sortIndex: Int = 0,
    val remark: String = ""
) {
    val displayText: String
        get() = when (mode) {
            DirectorTtsItemMode.FIXED_AUDIO -> text
            // Drops blank parts before joining, so dynamicText "Hi" with blank fixedText gives
            // "Hi", and both filled give "Hi + thanks".
            DirectorTtsItemMode.DYNAMIC_SPLICE -> listOf(dynamicText, fixedText).filter { it.isNotBlank() }.joinToString(" + ")
            DirectorTtsItemMode.FULL_TTS -> templateText
            DirectorTtsItemMode.KEYWORD_AUDIO -> replyText
        }

    val primaryAudioPath: String
        get() = when (mode) {
            DirectorTtsItemMode.FIXED_AUDIO -> audioPath
            DirectorTtsItemMode.DYNAMIC_SPLICE -> fixedAudioPath
            // FULL_TTS keeps no stored clip, so it yields an empty path.
            DirectorTtsItemMode.FULL_TTS -> ""
            DirectorTtsItemMode.KEYWORD_AUDIO -> audioPath
        }

    val needsFixedAudio: Boolean
        get() = when (mode) {
            // True when the mode has text but no usable audio file yet; FULL_TTS is always false.
            DirectorTtsItemMode.FIXED_AUDIO -> text.isNotBlank() && !hasLocalAudio(audioPath)
            DirectorTtsItemMode.DYNAMIC_SPLICE -> fixedText.isNotBlank() && !hasLocalAudio(fixedAudioPath)
            DirectorTtsItemMode.FULL_TTS -> false
            DirectorTtsItemMode.KEYWORD_AUDIO -> replyText.isNotBlank() && !hasLocalAudio(audioPath)
        }

    private fun hasLocalAudio(path: String): Boolean {
        if (path.isBlank()) return false
        // A file counts only if it is a readable regular file of at least 512 bytes; any exception
        // from these checks yields false.
        return runCatching { File(path).isFile && File(path).canRead() && File(path).length() >= 512L }.getOrDefault(false)
    }
}
