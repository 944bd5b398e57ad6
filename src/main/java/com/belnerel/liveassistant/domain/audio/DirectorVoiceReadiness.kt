/*
 * Both checks require a non-blank voice id equal to the selected one, and the preview check also
 * needs a positive preview time.
 */
package com.belnerel.liveassistant.domain.audio

/** 判断导演语音的试听记录和已生成音频是否与所选音色一致。 */
object DirectorVoiceReadiness {
    fun isSelectedAndPreviewed(
        voiceId: String,
        previewedVoiceId: String,
        previewedAt: Long,
    ): Boolean = voiceId.isNotBlank() && voiceId == previewedVoiceId && previewedAt > 0L

    fun isGeneratedAudioCurrent(generatedVoiceId: String, selectedVoiceId: String): Boolean =
        generatedVoiceId.isNotBlank() && generatedVoiceId == selectedVoiceId
}
