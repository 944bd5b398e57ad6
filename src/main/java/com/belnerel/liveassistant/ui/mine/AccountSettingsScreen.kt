/*
 * Shows the signed-in account, lets the user change the password through the backend, and signs
 * the user out. Account data comes from the settings store's flow as Compose state. The password
 * form keeps its own local state and validates it before launching a coroutine that calls the
 * backend client. A successful change and an explicit sign-out run the same steps in order: clear
 * pending remote-control sync work for the account, clear the business session while keeping the
 * base URL, then call onLoggedOut so the caller can navigate away.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.live.RemoteControlSyncRetrier
import com.belnerel.liveassistant.ui.design.BossDivider
import com.belnerel.liveassistant.ui.design.BossInfoCard
import com.belnerel.liveassistant.ui.design.BossPrimaryButton
import com.belnerel.liveassistant.ui.design.BossSecondaryButton
import com.belnerel.liveassistant.ui.design.BossSectionHeader
import com.belnerel.liveassistant.ui.design.BossSpacing
import com.belnerel.liveassistant.ui.design.BossTextField
import kotlinx.coroutines.launch

@Composable
fun AccountSettingsScreen(
    onBack: () -> Unit,
    onLoggedOut: () -> Unit
) {
    val context = LocalContext.current
    // The store and client are remembered so recomposition reuses one instance of each. The store
    // is built from the application context rather than the composition's context.
    val settingsStore = remember { BossBackendSettingsStore(context.applicationContext) }
    val backendClient = remember { BossBackendClient() }
    // Coroutines launched from the button handlers belong to this composition and are cancelled
    // when the screen leaves it.
    val scope = rememberCoroutineScope()
    // Until the store emits, the screen reads a default-constructed settings object, so the
    // account label and login check use those defaults on the first frame.
    val backendSettings by settingsStore.settingsFlow.collectAsState(initial = BossBackendSettings())

    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // While true, this flag disables the submit button and swaps its label, so a second request
    // cannot start during the first.
    var changingPassword by remember { mutableStateOf(false) }
    // A blank message hides the status line; passwordMessageError only chooses its colour.
    var passwordMessage by remember { mutableStateOf("") }
    var passwordMessageError by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(BossSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(BossSpacing.lg)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(BossSpacing.md),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BossSecondaryButton(text = "返回", onClick = onBack)
            BossSectionHeader(
                title = "账户设置",
                modifier = Modifier.weight(1f),
                subtitle = "查看账号信息、修改密码或退出登录"
            )
        }

        BossInfoCard(title = "当前账号") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(BossSpacing.sm),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "账号",
                    modifier = Modifier.weight(0.38f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The label falls back from username to accountId to a placeholder, and ifBlank
                // treats whitespace-only values as missing. For example, a blank username with
                // accountId "42" shows "42".
                Text(
                    text = backendSettings.username.ifBlank { backendSettings.accountId.ifBlank { "未登录" } },
                    modifier = Modifier.weight(0.62f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        BossInfoCard(
            title = "修改密码",
            subtitle = "修改后需重新登录"
        ) {
            BossTextField(
                value = oldPassword,
                onValueChange = { oldPassword = it },
                label = "旧密码",
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation()
            )
            BossTextField(
                value = newPassword,
                onValueChange = { newPassword = it },
                label = "新密码（至少 6 位）",
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation()
            )
            BossTextField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it },
                label = "确认新密码",
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation()
            )
            // Validation runs synchronously in the click handler and stops at the first failure.
            // The checks are: a saved base URL and token exist, the old password is non-blank and
            // the new one has at least 6 characters, and the confirmation matches. For example,
            // old "a" with new "12345" fails the second check even if the confirmation matches. A
            // failure sets an error message and returns without launching a request.
            BossPrimaryButton(
                text = if (changingPassword) "提交中..." else "确认修改密码",
                onClick = {
                    if (backendSettings.baseUrl.isBlank() || backendSettings.token.isBlank()) {
                        passwordMessage = "请先登录后再修改密码"
                        passwordMessageError = true
                        return@BossPrimaryButton
                    }
                    if (oldPassword.isBlank() || newPassword.length < 6) {
                        passwordMessage = "请输入旧密码，新密码至少 6 位"
                        passwordMessageError = true
                        return@BossPrimaryButton
                    }
                    if (newPassword != confirmPassword) {
                        passwordMessage = "两次输入的新密码不一致"
                        passwordMessageError = true
                        return@BossPrimaryButton
                    }
                    scope.launch {
                        // The flag is set and the old message cleared before the suspend call, so
                        // the UI shows the in-flight state immediately.
                        changingPassword = true
                        passwordMessage = ""
                        // changePassword returns a Result, which is unwrapped with
                        // onSuccess/onFailure below instead of try/catch. The base URL and token
                        // are read from the settings state at this point.
                        val result = backendClient.changePassword(
                            baseUrl = backendSettings.baseUrl,
                            token = backendSettings.token,
                            oldPassword = oldPassword,
                            newPassword = newPassword
                        )
                        // A blank success message from the server is replaced with a default
                        // notice. Because a changed password needs a new login, the local session
                        // is then torn down.
                        result.onSuccess { message ->
                            passwordMessage = message.ifBlank { "密码已修改，请重新登录" }
                            passwordMessageError = false
                            // This reads accountId before the session is cleared, so the pending
                            // work is cleared for the account that was signed in.
                            RemoteControlSyncRetrier.clearPendingForAccount(
                                appContext = context,
                                accountId = backendSettings.accountId
                            )
                            settingsStore.clearBusinessSessionKeepBaseUrl()
                            onLoggedOut()
                        }.onFailure { error ->
                            passwordMessage = error.message ?: "修改密码失败"
                            passwordMessageError = true
                        }
                        // This runs after either branch and re-enables the button; on success,
                        // onLoggedOut has already been called.
                        changingPassword = false
                    }
                },
                enabled = !changingPassword,
                modifier = Modifier.fillMaxWidth()
            )
            // The status line appears only after a validation failure or a finished request, and
            // it is coloured by the error flag.
            if (passwordMessage.isNotBlank()) {
                Text(
                    text = passwordMessage,
                    color = if (passwordMessageError) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.primary
                    },
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        BossDivider(modifier = Modifier.padding(vertical = BossSpacing.sm))

        BossSecondaryButton(
            text = "退出登录",
            onClick = {
                scope.launch {
                    // Sign-out repeats the post-change teardown in the same order but never
                    // contacts the backend, so it works even without a valid token.
                    RemoteControlSyncRetrier.clearPendingForAccount(
                        appContext = context,
                        accountId = backendSettings.accountId
                    )
                    settingsStore.clearBusinessSessionKeepBaseUrl()
                    onLoggedOut()
                }
            },
            modifier = Modifier.fillMaxWidth()
        )
    }
}
