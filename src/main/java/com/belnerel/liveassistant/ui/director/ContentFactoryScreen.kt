/*
 * Lets an operator enter product details for a content configuration, save them to the backend and
 * list what is stored. It also triggers backend steps that turn that material into generated
 * assets, speech-pack queue entries and one-shot TTS uploads. The store-backed overload reads
 * backend settings and builds the inner screen only once a base URL and token are present. The
 * inner screen holds all form and result state in remembered Compose state, and each backend call
 * made here runs in the screen's coroutine scope and reports through a toast or a status text. One
 * busy flag, also handed as a MutableState object to two embedded sections, disables this screen's
 * action buttons while a call is in flight.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossContentFactoryProduct
import com.belnerel.liveassistant.data.remote.dto.BossContentFactoryProductRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Inner screen, taking resolved settings and an injected client; it assumes settings.baseUrl and
 * settings.token are usable, which the store-backed overload checks before calling it. configId
 * selects the product set that every call here reads or writes. deviceId goes to the speech-pack,
 * one-shot TTS and embedded-section calls.
 */
@Composable
fun ContentFactoryScreen(
    settings: BossBackendSettings,
    configId: String,
    deviceId: Int,
    backend: BossBackendClient,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled together when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Last product list returned by the backend; it stays empty until the first successful load
    // and is kept as it is when a reload fails.
    var products by remember { mutableStateOf<List<BossContentFactoryProduct>>(emptyList()) }
    // Form fields are held as raw text. The price is sent as typed, with no numeric parsing, and
    // all six fields are cleared only after a successful save.
    var productName by remember { mutableStateOf("") }
    var productPrice by remember { mutableStateOf("") }
    var productSpec by remember { mutableStateOf("") }
    var productPoints by remember { mutableStateOf("") }
    var productLogistics by remember { mutableStateOf("") }
    var productAfterSale by remember { mutableStateOf("") }
    // Kept as a MutableState object, not only a delegated var, so the same instance can be handed
    // to the embedded sections; a write from either side disables or re-enables every button here
    // that checks busy.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // The status and speech-pack texts are shared the same way. The message shown in the cards
    // below is whichever writer, here or in a section, set it last.
    val statusTextState = remember { mutableStateOf("") }
    var statusText by statusTextState
    val speechPackTextState = remember { mutableStateOf("") }
    var speechPackText by speechPackTextState
    // Holds the current product-load coroutine so that a new load can cancel it first, which keeps
    // an older, slower response from overwriting a newer one.
    val loadJobState = remember { mutableStateOf<Job?>(null) }

    // Calls with no arguments inside this screen resolve to this local function, not to the
    // top-level loadProducts. It returns at once, and products changes later, when the request
    // finishes.
    fun loadProducts() {
        loadJobState.value?.cancel()
        loadJobState.value = scope.launch {
            backend.contentFactoryProducts(settings.baseUrl, settings.token, configId)
                .onSuccess { products = it }
                .onFailure {
                    // Falls back to a fixed message when the exception carries none.
                    Toast.makeText(context, it.message ?: "读取商品资料失败", Toast.LENGTH_SHORT).show()
                }
        }
    }

    // Runs on first composition and again whenever configId changes, so the list follows the
    // selected configuration.
    LaunchedEffect(configId) {
        loadProducts()
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(onClick = onBack) { Text("返回") }
                Text(
                    text = "内容工厂",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 16.dp),
                )
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("商品讲解资料 -> 话术 / Skill / 红点识别", fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value = productName,
                        onValueChange = { productName = it },
                        label = { Text("商品名称") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = productPrice,
                        onValueChange = { productPrice = it },
                        label = { Text("价格") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = productSpec,
                        onValueChange = { productSpec = it },
                        label = { Text("规格") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = productPoints,
                        onValueChange = { productPoints = it },
                        label = { Text("卖点") },
                        singleLine = false,
                        minLines = 2,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = productLogistics,
                        onValueChange = { productLogistics = it },
                        label = { Text("物流") },
                        singleLine = false,
                        minLines = 2,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = productAfterSale,
                        onValueChange = { productAfterSale = it },
                        label = { Text("售后") },
                        singleLine = false,
                        minLines = 2,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Save flow: set busy, create the product, then on success clear the form and
                    // reload the list. The button is enabled only with a non-blank name, so a name
                    // made only of spaces cannot be saved from here, while the other five fields
                    // may be empty.
                    Button(
                        onClick = {
                            scope.launch {
                                busy = true
                                backend.contentFactoryCreateProduct(
                                    settings.baseUrl,
                                    settings.token,
                                    configId = configId,
                                    request = BossContentFactoryProductRequest(
                                        name = productName,
                                        price = productPrice,
                                        specModel = productSpec,
                                        sellingPoints = productPoints,
                                        logistics = productLogistics,
                                        afterSale = productAfterSale,
                                    ),
                                )
                                    .onSuccess {
                                        Toast.makeText(context, "商品资料已入库", Toast.LENGTH_SHORT).show()
                                        productName = ""
                                        productPrice = ""
                                        productSpec = ""
                                        productPoints = ""
                                        productLogistics = ""
                                        productAfterSale = ""
                                        // The reload runs in its own job after the create
                                        // succeeds, so the list shows the stored item as the
                                        // backend returns it rather than a locally built copy.
                                        loadProducts()
                                    }
                                    .onFailure { Toast.makeText(context, it.message ?: "保存失败", Toast.LENGTH_SHORT).show() }
                                // Placed after both handlers so the flag clears whether the call
                                // succeeded or failed.
                                busy = false
                            }
                        },
                        enabled = !busy && productName.isNotBlank(),
                        modifier = Modifier.align(Alignment.End),
                    ) {
                        Text("保存商品资料")
                    }
                }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("已资料化商品")
                    // An empty list covers two cases: there are no products, or no load has
                    // succeeded yet.
                    if (products.isEmpty()) {
                        Text("暂无商品资料，请先输入价格、规格、卖点、物流、售后。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        products.forEach { product ->
                            Text(
                                buildString {
                                    // Example: name A, price 9.9 and spec 500g give the first line
                                    // "A 9.9 500g", followed by three labelled lines for selling
                                    // points, logistics and after-sale.
                                    append("${product.name} ${product.price} ${product.specModel}\n")
                                    append("卖点：${product.sellingPoints}\n")
                                    append("物流：${product.logistics}\n")
                                    append("售后：${product.afterSale}")
                                },
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                    }
                }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("资料 -> 参数 / Skill JSON / 红点矩阵")
                    // Generation needs at least one product in the locally loaded list. The
                    // result's milestone and skill config ids go to statusText, and a failure
                    // message also goes there instead of to a toast.
                    Button(
                        onClick = {
                            scope.launch {
                                busy = true
                                backend.generateContentArtifacts(settings.baseUrl, settings.token, configId)
                                    .onSuccess { statusText = "生成完成：里程碑 ${it.milestoneId} / Skill ${it.skillConfigId}" }
                                    .onFailure { statusText = it.message ?: "生成失败" }
                                busy = false
                            }
                        },
                        enabled = !busy && products.isNotEmpty(),
                    ) {
                        Text("生成内容资产")
                    }
                    if (statusText.isNotBlank()) {
                        Text(statusText, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                // The section receives the shared scope, client, settings and state objects, plus
                // a reference to the top-level toast helper; run { Content() } calls its Content
                // member with the section as receiver.
                ContentFactoryBatchSection(
                    deviceId, scope, backend, settings, configId, context, busyState, statusTextState, speechPackTextState, ::toast,
                ).run { Content() }
            }
            // Gets the same busy and speech-pack state objects, but no status text and no toast
            // helper.
            Card(modifier = Modifier.fillMaxWidth()) {
                ContentFactoryColumnContent(
                    deviceId, scope, backend, settings, configId, context, busyState, speechPackTextState,
                ).run { Content() }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("话术 -> Android MediaProjection TTS")
                    Button(
                        onClick = {
                            scope.launch {
                                busy = true
                                // Queues a speech pack for this configuration and device; the
                                // returned scriptCount is shown in the shared speech-pack text.
                                backend.enqueueSpeechPack(settings.baseUrl, settings.token, configId, deviceId)
                                    .onSuccess { speechPackText = "已入队：${it.scriptCount} 条，待消费" }
                                    .onFailure { Toast.makeText(context, it.message ?: "入队失败", Toast.LENGTH_SHORT).show() }
                                busy = false
                            }
                        },
                        enabled = !busy,
                    ) {
                        Text("入TTS队列（待消费）")
                    }
                    Button(
                        onClick = {
                            scope.launch {
                                busy = true
                                // Takes only the base URL and token, with no configId or deviceId,
                                // so this call is not tied to the current configuration. The
                                // reported slotCount replaces any enqueue message in the same
                                // text.
                                backend.connectPending(settings.baseUrl, settings.token)
                                    .onSuccess { speechPackText = "已自动消费：${it.slotCount} 槽点，先到先用" }
                                    .onFailure { Toast.makeText(context, it.message ?: "消费失败", Toast.LENGTH_SHORT).show() }
                                busy = false
                            }
                        },
                        enabled = !busy,
                    ) {
                        Text("消费待消费队列")
                    }
                    if (speechPackText.isNotBlank()) {
                        Text(speechPackText, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("灵云方式 -> One Shot TTS 上传")
                    Text(
                        "公开接口为 HTTP 请求，不暴露流式 API。BOSS 后端用 workPath/cloud_tools 直接生成并上传，不走重操作，不做压测。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Button(
                        onClick = {
                            scope.launch {
                                busy = true
                                backend.oneshotTts(settings.baseUrl, settings.token, configId, deviceId)
                                    .onSuccess {
                                        // Shows payload and audioUrl on two lines, replacing any
                                        // earlier enqueue or consume message in the shared text.
                                        speechPackText = "Linux payload=${it.payload}\nAndroid audioUrl=${it.audioUrl}"
                                    }
                                    .onFailure { Toast.makeText(context, it.message ?: "One Shot TTS 失败", Toast.LENGTH_SHORT).show() }
                                busy = false
                            }
                        },
                        enabled = !busy,
                    ) {
                        Text("灵云 One Shot TTS 上传")
                    }
                    // Informational only; no button on this screen calls that endpoint.
                    Text("慎用：/control/instant 是立即播放入口；占用带宽和播放链路，必须人工确认。")
                }
            }

            Text(
                text = "提示：生成内容仅供直播话术参考，实际价格、优惠、物流、售后以商品卡页面为准；平台合规请以官方规则为准。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Store-backed entry point that reads settings as Compose state and recomposes on each emission.
 * Until the flow first emits, a default-constructed BossBackendSettings is used.
 */
@Composable
fun ContentFactoryScreen(
    settingsStore: BossBackendSettingsStore,
    configId: String,
    deviceId: Int,
    onBack: () -> Unit,
) {
    val settings by settingsStore.settingsFlow.collectAsState(initial = BossBackendSettings())
    // If either value is blank, a prompt with a back button is shown instead of the screen. Once
    // the store emits both values, recomposition passes this check.
    if (settings.baseUrl.isBlank() || settings.token.isBlank()) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("请先登录并配置后端地址", style = MaterialTheme.typography.titleMedium)
                Button(onClick = onBack) { Text("返回") }
            }
        }
        return
    }

    // The client is created once while this screen stays in composition and is reused across
    // settings changes. New settings reach the inner screen as parameters on each recomposition.
    val backend = remember { BossBackendClient() }
    ContentFactoryScreen(
        settings = settings,
        configId = configId,
        deviceId = deviceId,
        backend = backend,
        onBack = onBack,
    )
}

/**
 * Shows a short toast. Its signature matches the function reference passed to
 * ContentFactoryBatchSection.
 */
internal fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

// Reloads the product list into products; on failure the previous list stays and a toast shows the error.
internal fun loadProducts(
    scope: CoroutineScope,
    client: BossBackendClient,
    settings: BossBackendSettings,
    configId: String,
    products: MutableState<List<BossContentFactoryProduct>>,
    context: Context,
) {
    // Each call starts an independent coroutine, and nothing cancels an earlier one, so with
    // overlapping calls products ends as whichever response arrives last. Writing through the
    // MutableState updates any composable that reads it.
    scope.launch {
        client.contentFactoryProducts(settings.baseUrl, settings.token, configId)
            .onSuccess { products.value = it }
            .onFailure { toast(context, it.message ?: "读取商品资料失败") }
    }
}
