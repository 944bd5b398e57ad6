/*
 * Renders two parts of a content-factory screen: a product form and a device sync status check.
 * All state is hoisted: the composables only read and write MutableState objects owned by the
 * caller, so values survive recomposition. The busy flag disables both buttons. Work runs in the
 * caller's CoroutineScope, and the sync result or failure goes back to the user as text in
 * speechPackText or as a toast.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossContentFactoryProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each text field writes its edit straight into the caller's MutableState. The save button stays
 * disabled while busy is true or the product name is blank or only whitespace. Other fields may
 * stay empty.
 */
@Composable
fun ColumnScope.ContentFactoryColumnContent(
    scope: CoroutineScope,
    client: BossBackendClient,
    settings: BossBackendSettings,
    configId: String,
    context: Context,
    productName: MutableState<String>,
    productPrice: MutableState<String>,
    productSpec: MutableState<String>,
    productPoints: MutableState<String>,
    productLogistics: MutableState<String>,
    productAfterSale: MutableState<String>,
    busy: MutableState<Boolean>,
    products: MutableState<List<BossContentFactoryProduct>>,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("1. 填写商品资料", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(value = productName.value, onValueChange = { productName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("商品名称") })
        OutlinedTextField(value = productPrice.value, onValueChange = { productPrice.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("价格") })
        OutlinedTextField(value = productSpec.value, onValueChange = { productSpec.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("规格") })
        OutlinedTextField(value = productPoints.value, onValueChange = { productPoints.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("卖点") })
        OutlinedTextField(value = productLogistics.value, onValueChange = { productLogistics.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("物流") })
        OutlinedTextField(value = productAfterSale.value, onValueChange = { productAfterSale.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("售后") })
        // Saving needs a product name and no request already running
        val enabled = !busy.value && productName.value.isNotBlank()
        // The click launches a coroutine in the caller's scope instead of doing work inside the
        // callback. The same state objects, including busy and products, are handed to
        // addContentFactoryProduct, so any change it makes to them shows up here on recomposition.
        Button(
            onClick = { scope.launch { addContentFactoryProduct(client, settings, configId, busy, productName, productPrice, productSpec, productPoints, productLogistics, productAfterSale, context, scope, products) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled
        ) {
            Text("保存商品")
        }
    }
}

/**
 * Content is a member extension on ColumnScope, so a caller needs both this instance and a
 * ColumnScope as receivers, for example with(instance) inside a Column.
 */
internal class ContentFactoryColumnContent(
    private val deviceId: Int,
    private val scope: CoroutineScope,
    private val backend: BossBackendClient,
    private val settings: BossBackendSettings,
    private val configId: String,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val speechPackText: MutableState<String>,
) {
    /**
     * These private copies hold exactly the constructor values, and Content reads only these.
     */
    private val capturedDeviceId = deviceId
    private val capturedScope = scope
    private val capturedBackend = backend
    private val capturedSettings = settings
    private val capturedConfigId = configId
    private val capturedContext = context
    private val capturedBusy = busy
    private val capturedSpeechPackText = speechPackText

    @Composable
    fun ColumnScope.Content() {
        // These locals shadow the fields with the same values, so the click lambda below closes
        // over them.
        val capturedDeviceId = capturedDeviceId
        val capturedScope = capturedScope
        val capturedBackend = capturedBackend
        val capturedSettings = capturedSettings
        val capturedConfigId = capturedConfigId
        val capturedContext = capturedContext
        val busy = capturedBusy
        val busyState = busy
        val speechPackText = capturedSpeechPackText
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("4. 设备同步状态", style = MaterialTheme.typography.titleMedium)
            // The button is enabled only when busy is false and deviceId is above zero. A deviceId
            // of 0 or any negative id keeps it disabled.
            Button(
                onClick = {
                    capturedScope.launch {
                        // baseUrl and token are read from settings when the button is clicked, not
                        // when the class is built.
                        capturedBackend.contentFactoryCacheSyncStatus(capturedSettings.baseUrl, capturedSettings.token, capturedConfigId, capturedDeviceId)
                            .onSuccess {
                                // With state "ready", readyCount 3, expectedCount 5 and
                                // failedCount 1, the text becomes 同步状态：ready（就绪 3/5，失败 1）, which
                                // replaces whatever speechPackText held before.
                                speechPackText.value = "同步状态：${it.state}（就绪 ${it.readyCount}/${it.expectedCount}，失败 ${it.failedCount}）"
                            }
                            .onFailure { toast(capturedContext, it.message ?: "读取同步状态失败") }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busyState.value && capturedDeviceId > 0,
            ) { Text("查看设备同步状态") }
        }
    }
}
