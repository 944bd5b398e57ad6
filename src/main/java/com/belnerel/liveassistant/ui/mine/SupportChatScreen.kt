package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.BossSupportMessage
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 在线客服：消息列表（文字与图片）、发送文字、发送图片；每 5 秒拉一次新回复。 */
@Composable
fun SupportChatScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { BossBackendSettingsStore(context.applicationContext) }
    val client = remember { BossBackendClient() }
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateOf<List<BossSupportMessage>>(emptyList()) }
    val errorText = remember { mutableStateOf("") }
    val input = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val imageCache = remember { mutableStateMapOf<String, ImageBitmap?>() }
    val imageCacheOrder = remember { LinkedHashSet<String>() }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        SupportImagePickedCallback(scope, uploading, client, store, errorText, context, messages).invoke(uri)
    }

    LaunchedEffect(Unit) {
        while (true) {
            val s = store.settingsFlow.first()
            if (s.baseUrl.isBlank() || s.token.isBlank()) {
                errorText.value = "请先登录并连接后端"
            } else {
                client.listSupportMessages(s.baseUrl, s.token)
                    .onSuccess {
                        messages.value = it
                        if (errorText.value.startsWith("读取消息失败：")) errorText.value = ""
                    }
                    .onFailure { errorText.value = "读取消息失败：${it.message}" }
            }
            delay(5000L)
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SupportChatBackButton(onBack)
            Text("在线客服", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SupportChatListContent(messages, errorText, context, client, imageCache, imageCacheOrder).invoke(this)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            IconButton(onClick = { pickImage.launch("image/*") }, enabled = !uploading.value) {
                SupportChatUploadIcon(uploading)
            }
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it.take(1000) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("输入您的问题") },
            )
            Button(
                onClick = { sendSupportText(scope, client, store, input, sending, errorText, messages) },
                enabled = input.value.isNotBlank() && !sending.value,
            ) { SupportSendButtonContent(sending) }
        }
    }
}

/** Sends the typed text, then reloads the list; the field is cleared only once the backend took it. */
private fun sendSupportText(
    scope: CoroutineScope,
    client: BossBackendClient,
    store: BossBackendSettingsStore,
    input: MutableState<String>,
    sending: MutableState<Boolean>,
    errorText: MutableState<String>,
    messages: MutableState<List<BossSupportMessage>>,
) {
    val text = input.value.trim()
    if (text.isEmpty()) return
    sending.value = true
    scope.launch {
        val s = store.settingsFlow.first()
        if (s.baseUrl.isBlank() || s.token.isBlank()) {
            errorText.value = "请先登录并连接后端"
        } else {
            client.sendSupportMessage(s.baseUrl, s.token, text).onSuccess {
                input.value = ""
                errorText.value = ""
                client.listSupportMessages(s.baseUrl, s.token).onSuccess { messages.value = it }
            }.onFailure { errorText.value = "发送失败：${it.message}" }
        }
        sending.value = false
    }
}

/** The chat list: one bubble per message, then the error line. */
internal fun supportChatListItems(
    messages: MutableState<List<BossSupportMessage>>,
    errorText: MutableState<String>,
    context: Context,
    client: BossBackendClient,
    imageCache: SnapshotStateMap<String, ImageBitmap?>,
    imageCacheOrder: LinkedHashSet<String>,
    listScope: LazyListScope,
) {
    listScope.supportMessageItems(messages.value, context, client, imageCache, imageCacheOrder)
    listScope.item { SupportChatErrorText(errorText) }
}

/** Result callback of the image picker: nothing picked does nothing; otherwise uploads in [scope]. */
internal fun onSupportImagePicked(
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    client: BossBackendClient,
    store: BossBackendSettingsStore,
    errorText: MutableState<String>,
    context: Context,
    messages: MutableState<List<BossSupportMessage>>,
    uri: Uri?,
) {
    if (uri == null) return
    uploading.value = true
    errorText.value = ""
    scope.launch { sendSupportImage(client, store, errorText, uploading, context, uri, messages) }
}

/**
 * Reads the picked image scaled so its longer side is at most 1280 px and returns it as JPEG
 * (quality 80); null when the image can't be opened or decoded.
 */
internal fun compressSupportImage(context: Context, uri: Uri): ByteArray? = runCatching {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // A bounds-only decode returns null by contract; the bounds tell whether the image was read.
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
    var inSample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / inSample > 1280) inSample *= 2
    val bitmap = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = inSample })
    } ?: return@runCatching null
    ByteArrayOutputStream().use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        out.toByteArray()
    }
}.getOrNull()

/**
 * One message: the user's own on the right, support's on the left. An image message loads its
 * picture once; decoded pictures are shared through [imageCache], which keeps the 30 most recent.
 */
@Composable
internal fun SupportBubble(
    msg: BossSupportMessage,
    context: Context,
    client: BossBackendClient,
    imageCache: SnapshotStateMap<String, ImageBitmap?>,
    imageCacheOrder: LinkedHashSet<String>,
) {
    val mine = msg.sender == "user"
    val isImage = msg.mediaType == "image" && msg.mediaId.isNotBlank()
    if (isImage && !imageCache.containsKey(msg.mediaId)) {
        LaunchedEffect(msg.mediaId) {
            val settings = BossBackendSettingsStore(context.applicationContext).settingsFlow.first()
            val bitmap = withContext(Dispatchers.IO) { loadSupportBubbleBitmap(settings, msg) }
            imageCacheOrder.remove(msg.mediaId)
            imageCacheOrder.add(msg.mediaId)
            imageCache[msg.mediaId] = bitmap
            while (imageCacheOrder.size > 30) {
                val oldest = imageCacheOrder.first()
                imageCacheOrder.remove(oldest)
                imageCache.remove(oldest)
            }
        }
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Surface(
            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier.widthIn(max = 280.dp),
        ) {
            val bitmap = if (isImage) imageCache[msg.mediaId] else null
            if (bitmap != null) {
                Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.padding(4.dp))
            } else {
                Text(msg.content, modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
