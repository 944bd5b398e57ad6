/*
 * Calls the supplied regeneration callback with the config's id and writes the result into
 * caller-owned Compose states. On success it stores the new description and rule version, opens
 * the editor and posts a saved notice. On failure it posts the error message instead.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.RoleRegenerationResult
import com.belnerel.liveassistant.domain.model.DirectorConfig

suspend fun regenerateRoleDescription(
    onRegenerateRoleDescription: suspend (String) -> RoleRegenerationResult,
    config: DirectorConfig,
    roleDescription: MutableState<String>,
    roleRuleVersion: MutableState<Int>,
    showRoleEditor: MutableState<Boolean>,
    roleRegenerationFeedback: MutableState<String?>,
    roleRegenerating: MutableState<Boolean>
) {
    runCatching {
        onRegenerateRoleDescription(config.id)
    }.onSuccess { result ->
        roleDescription.value = result.roleDescription
        roleRuleVersion.value = result.roleRuleVersion
        showRoleEditor.value = true
        roleRegenerationFeedback.value = "完整规则已保存；请重新执行配置检查。"
    }.onFailure { throwable ->
        roleRegenerationFeedback.value = "生成失败：${throwable.message ?: "请稍后重试"}"
    }
    // This runs after either outcome, so the busy flag clears whether the callback returned or
    // threw.
    roleRegenerating.value = false
}
