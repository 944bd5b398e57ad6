/*
 * Pairs an audio pack's item counts with one status and maps that status to a fixed Chinese user
 * message.
 */
package com.belnerel.liveassistant.ui.live

data class ScriptAudioPackOverview(
    val status: ScriptAudioPackStatus,
    val totalCount: Int,
    val generatedCount: Int,
    val failedCount: Int,
    val generatingCount: Int
) {
    val isReady: Boolean get() = status == ScriptAudioPackStatus.READY

    /**
     * The when covers every status, so adding one breaks compilation until it gets a message; only
     * NOT_GENERATED reads a count, showing 0/12 when totalCount is 12.
     */
    fun statusMessage(): String = when (status) {
        ScriptAudioPackStatus.NO_CONFIG -> "当前没有可生成音频包的导播配置。"
        ScriptAudioPackStatus.RULES_UPGRADED -> "音频规则已升级，请重新生成当前配置的固定音频包。"
        ScriptAudioPackStatus.NOT_GENERATED -> "当前配置还没有生成音频包。这是新生成的导播配置，音频包显示 0/$totalCount 不是丢失；点击下方按钮即可生成当前配置音频包。"
        ScriptAudioPackStatus.GENERATING -> "正在生成当前配置音频包，请保持 APP 前台运行。"
        ScriptAudioPackStatus.PARTIAL -> "音频包部分生成成功，可重新生成失败项。"
        ScriptAudioPackStatus.READY -> "音频包已就绪，可以开始播放。"
        ScriptAudioPackStatus.FAILED -> "音频包生成失败，请查看失败原因并重试。"
    }
}
