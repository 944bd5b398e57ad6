/*
 * Submits a new content-factory product for one config. The six input fields are trimmed into a
 * request and sent with the stored base URL and token. On success the inputs are cleared and the
 * product list is reloaded, and the busy flag brackets the whole call.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossContentFactoryProduct
import com.belnerel.liveassistant.data.remote.dto.BossContentFactoryProductRequest
import kotlinx.coroutines.CoroutineScope

internal suspend fun addContentFactoryProduct(
    client: BossBackendClient,
    settings: BossBackendSettings,
    configId: String,
    busy: MutableState<Boolean>,
    productName: MutableState<String>,
    productPrice: MutableState<String>,
    productSpec: MutableState<String>,
    productPoints: MutableState<String>,
    productLogistics: MutableState<String>,
    productAfterSale: MutableState<String>,
    context: Context,
    scope: CoroutineScope,
    products: MutableState<List<BossContentFactoryProduct>>
) {
    // Set before the request so the UI can show that a call is pending while the suspend call
    // runs.
    busy.value = true
    // Every field is trimmed here, so leading or trailing spaces never reach the backend; blank
    // fields are sent as empty strings.
    val result = client.contentFactoryCreateProduct(
        settings.baseUrl,
        settings.token,
        configId,
        BossContentFactoryProductRequest(
            name = productName.value.trim(),
            specModel = productSpec.value.trim(),
            price = productPrice.value.trim(),
            sellingPoints = productPoints.value.trim(),
            logistics = productLogistics.value.trim(),
            afterSale = productAfterSale.value.trim()
        )
    )
    result.onSuccess {
        toast(context, "商品已添加")
        // Inputs are cleared only on success, so a failed submit keeps what the user typed for
        // another try.
        productName.value = ""
        productPrice.value = ""
        productSpec.value = ""
        productPoints.value = ""
        productLogistics.value = ""
        productAfterSale.value = ""
        // Reloads the list from the backend rather than adding the item locally, using the same
        // config id as the create call.
        loadProducts(scope, client, settings, configId, products, context)
    }
    result.onFailure {
        // Falls back to a fixed message when the failure carries no message.
        toast(context, it.message ?: "添加失败")
    }
    // Runs after either outcome, so busy is cleared whether the create call succeeded or failed.
    busy.value = false
}
