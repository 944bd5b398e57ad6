/*
 * Uploads an image the user picked as a support chat message, then refreshes the chat. It reads
 * backend settings, compresses the image on the IO dispatcher, uploads it as JPEG and reloads the
 * message list. Results reach the caller only through the MutableState arguments, and each exit
 * clears uploading.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.BossSupportMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal suspend fun sendSupportImage(
    client: BossBackendClient,
    store: BossBackendSettingsStore,
    errorText: MutableState<String>,
    uploading: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    messages: MutableState<List<BossSupportMessage>>
) {
    // A failure reading settings is handled like missing settings: the user sees the login prompt
    // rather than an exception.
    val s = runCatching { store.settingsFlow.first() }.getOrNull()
    if (s == null || s.baseUrl.isBlank() || s.token.isBlank()) {
        errorText.value = "请先登录并连接后端"
        uploading.value = false
        return
    }
    val bytes = withContext(Dispatchers.IO) {
        compressSupportImage(context, uri)
    }
    if (bytes == null) {
        errorText.value = "无法读取所选图片，请换一张试试"
        uploading.value = false
        return
    }
    client.uploadSupportImage(s.baseUrl, s.token, "image/jpeg", bytes).onSuccess {
        errorText.value = ""
        // The list is re-fetched only after a successful upload, and a failed refresh keeps the
        // old messages without setting error text.
        val listRes = client.listSupportMessages(s.baseUrl, s.token)
        listRes.onSuccess { messages.value = it }
    }.onFailure { e ->
        errorText.value = "图片发送失败：${e.message}"
    }
    uploading.value = false
}
