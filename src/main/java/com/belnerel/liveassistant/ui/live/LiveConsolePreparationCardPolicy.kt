/*
 * Turns preparation state into the card's content. There is one message per unmet condition, in a
 * fixed order, followed by the distinct non-blank preflight failures. The card is visible, with 12
 * dp reserved above it, exactly when at least one message exists.
 */
package com.belnerel.liveassistant.ui.live

internal object LiveConsolePreparationCardPolicy {
    fun evaluate(state: LiveConsolePreparationCardState): LiveConsolePreparationCardDecision {
        val issues = mutableListOf<String>()
        if (state.completedSteps < state.totalSteps) {
            issues += "请完成开播准备 ${state.completedSteps}/${state.totalSteps}"
        }
        if (!state.currentConfigValid) {
            issues += "当前导播配置不可用，请选择或创建有效配置"
        }
        if (!state.formalAudioReady) {
            issues += "当前配置的正式音频包尚未准备完成"
        }
        if (!state.deviceOnlineAndSelected) {
            issues += "当前设备离线、不可用或未选择当前配置"
        }
        issues += state.preflightFailureReasons.filter { it.isNotBlank() }.distinct()
        // The loading message is added only when nothing else is listed, so an ongoing check never
        // hides a real issue.
        if (state.preflightLoading && issues.isEmpty()) {
            issues += "正在执行开播前检查"
        }
        val finalIssues = issues.toList()
        val visible = finalIssues.isNotEmpty()
        return LiveConsolePreparationCardDecision(
            visible = visible,
            issues = finalIssues,
            reservedTopSpaceDp = if (visible) 12 else 0,
        )
    }
}
