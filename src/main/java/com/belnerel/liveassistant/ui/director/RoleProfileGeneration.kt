/*
 * Requests a generated role profile from the backend using the current style, audience and risk
 * inputs, copies each returned field into the shared Compose states, and reports success or
 * failure with a toast.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient

internal suspend fun generateRoleProfile(
    backend: BossBackendClient,
    settings: BossBackendSettings,
    configId: String,
    loading: MutableState<Boolean>,
    speakingStyle: MutableState<String>,
    targetAudience: MutableState<String>,
    riskConstraints: MutableState<String>,
    context: Context,
    roleName: MutableState<String>,
    roleDescription: MutableState<String>,
    businessBackground: MutableState<String>,
) {
    // Set before the suspending request so the UI can show progress while it runs.
    loading.value = true

    val result = backend.roleProfileGenerate(
        baseUrl = settings.baseUrl,
        token = settings.token,
        configId = configId,
        speakingStyle = speakingStyle.value,
        targetAudience = targetAudience.value,
        riskConstraints = riskConstraints.value,
    )

    // On success all six states are overwritten, including the three sent as input; nothing is
    // saved here, which is why the toast asks the user to save.
    result.onSuccess { profile ->
        roleName.value = profile.roleName
        roleDescription.value = profile.roleDescription
        speakingStyle.value = profile.speakingStyle
        businessBackground.value = profile.businessBackground
        targetAudience.value = profile.targetAudience
        riskConstraints.value = profile.riskConstraints
        Toast.makeText(context, "AI 已生成角色简介，请保存", Toast.LENGTH_SHORT).show()
    }.onFailure { e ->
        Toast.makeText(context, e.message ?: "AI 生成失败", Toast.LENGTH_SHORT).show()
    }

    // Reached after either result branch, so the flag resets on both success and failure.
    loading.value = false
}
