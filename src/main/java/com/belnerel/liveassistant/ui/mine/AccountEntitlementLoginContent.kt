/*
 * Shows the logged-out state of the entitlement area: a line saying login is required, then a
 * full-width primary button that calls onOpenLogin.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import com.belnerel.liveassistant.ui.design.BossPrimaryButton

internal class AccountEntitlementLoginContent(
    private val onOpenLogin: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "登录后才能查看套餐、设备绑定和可用算力字数。",
            style = MaterialTheme.typography.bodyMedium,
        )
        BossPrimaryButton(
            text = "去登录 / 注册",
            onClick = onOpenLogin,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
