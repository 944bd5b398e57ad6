/*
 * Wraps the add-product action as a no-argument function object. Each invoke launches a coroutine
 * in the given scope, and that coroutine runs addContentFactoryProduct with the captured client,
 * settings, config id and field states. The fields are shared as MutableState references, so the
 * coroutine reads their values when it runs, not when this object is built.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossContentFactoryProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 新增商品调用后提示、清空输入、请求列表。
internal class ContentFactoryScreenLambda6(
    private val scope: CoroutineScope,
    private val client: BossBackendClient,
    private val settings: BossBackendSettings,
    private val configId: String,
    private val busy: MutableState<Boolean>,
    private val productName: MutableState<String>,
    private val productPrice: MutableState<String>,
    private val productSpec: MutableState<String>,
    private val productPoints: MutableState<String>,
    private val productLogistics: MutableState<String>,
    private val productAfterSale: MutableState<String>,
    private val context: Context,
    private val products: MutableState<List<BossContentFactoryProduct>>
) : () -> Unit {
    /**
     * Does not suspend, so it can serve directly as a click handler; it returns at once while the
     * request runs in the launched coroutine.
     */
    override fun invoke() {
        // Each invoke launches its own coroutine, and this class does not check busy. The same
        // scope is passed on to the follow-up list reload.
        scope.launch {
            addContentFactoryProduct(
                client = client,
                settings = settings,
                configId = configId,
                busy = busy,
                productName = productName,
                productPrice = productPrice,
                productSpec = productSpec,
                productPoints = productPoints,
                productLogistics = productLogistics,
                productAfterSale = productAfterSale,
                context = context,
                scope = scope,
                products = products
            )
        }
    }
}
