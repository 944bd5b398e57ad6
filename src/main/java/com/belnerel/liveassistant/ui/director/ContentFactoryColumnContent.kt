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
 * Every form value is a MutableState owned by the caller, so typed text survives this composable
 * leaving composition, and the save call sees the same state these fields edit.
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
        // Price is kept as raw text, and nothing here checks that it parses as a number.
        OutlinedTextField(value = productPrice.value, onValueChange = { productPrice.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("价格") })
        OutlinedTextField(value = productSpec.value, onValueChange = { productSpec.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("规格") })
        OutlinedTextField(value = productPoints.value, onValueChange = { productPoints.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("卖点") })
        OutlinedTextField(value = productLogistics.value, onValueChange = { productLogistics.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("物流") })
        OutlinedTextField(value = productAfterSale.value, onValueChange = { productAfterSale.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("售后") })
        // Saving needs a product name and no request already running
        val enabled = !busy.value && productName.value.isNotBlank()
        // The save runs in a coroutine on the caller's scope, so it is cancelled with that scope,
        // not with this composable. A repeat tap is blocked only while busy reads true.
        Button(
            onClick = { scope.launch { addContentFactoryProduct(client, settings, configId, busy, productName, productPrice, productSpec, productPoints, productLogistics, productAfterSale, context, scope, products) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled
        ) {
            Text("保存商品")
        }
    }
}
