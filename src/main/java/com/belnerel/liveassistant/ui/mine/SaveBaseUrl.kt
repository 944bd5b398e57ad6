/*
 * Normalises the backend URL the user typed, saves it through the store, then reports success in
 * the shared status state.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.BossBackendSettingsStore

internal suspend fun saveBaseUrl(
    store: BossBackendSettingsStore,
    baseUrlInput: MutableState<String>,
    status: MutableState<String>
) {
    // Spaces are trimmed first, then every trailing slash is removed, so " host/api// " becomes
    // "host/api"; status is set only if store.saveBaseUrl returns without throwing.
    val url = baseUrlInput.value.trim().trimEnd('/')
    store.saveBaseUrl(url)
    status.value = "后端地址已保存，正在加载音色。"
}
