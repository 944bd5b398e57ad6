/*
 * Shows a login form or a registration form, switched by `isLoginMode`, and sends what is typed to
 * `BossBackendClient` in a coroutine from `rememberCoroutineScope`. On success both paths take the
 * same steps. They save the returned session, put the typed password into the shared
 * `DeviceBindPasswordHolder`, and then call `bindThisDevice`, which reads that holder, so the
 * holder must be set first. `onLoginSuccess` runs only when binding returns an empty message;
 * otherwise the binding error is shown and the screen stays. `getDeviceFingerprint` builds the
 * same hash for registration and for binding, so both requests describe the device identically.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DeviceBindPasswordHolder
import com.belnerel.liveassistant.data.local.DeviceCredentialStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.ui.design.BossInfoCard
import com.belnerel.liveassistant.ui.design.BossPrimaryButton
import com.belnerel.liveassistant.ui.design.BossSecondaryButton
import com.belnerel.liveassistant.ui.design.BossSectionHeader
import com.belnerel.liveassistant.ui.design.BossSpacing
import com.belnerel.liveassistant.ui.design.BossTextField
import java.security.MessageDigest
import kotlinx.coroutines.launch

/**
 * 登录/注册页面
 *
 * - 登录：账号 + 密码
 * - 注册：手机号 + 密码 + 卡密（必填），邀请码可留空
 */
@Composable
fun LoginRegisterScreen(
    onBack: () -> Unit,
    onLoginSuccess: () -> Unit = onBack,
) {
    val context = LocalContext.current
    // Created once per composition from the application context rather than the Activity context.
    val settingsStore = remember { BossBackendSettingsStore(context.applicationContext) }
    val backendClient = remember { BossBackendClient() }
    val scope = rememberCoroutineScope()
    // Until the store's flow emits, `settings` is a default `BossBackendSettings`, so the
    // `baseUrl` checks in the click handlers see that default's value.
    val settings by settingsStore.settingsFlow.collectAsState(
        initial = BossBackendSettings(),
    )

    // Login and register keep separate fields, so switching modes keeps what was typed in each
    // form. These use `remember`, not `rememberSaveable`, so they reset whenever this composition
    // is recreated.
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loginMessage by remember { mutableStateOf("") }
    var loginWorking by remember { mutableStateOf(false) }
    var isLoginMode by remember { mutableStateOf(true) }
    var registerPhone by remember { mutableStateOf("") }
    var registerPassword by remember { mutableStateOf("") }
    // Starts on the first entry of `businessTypes`, so one radio button is always selected and
    // registration never sends an empty business type.
    var registerBizType by remember { mutableStateOf("小黄车卖货") }
    var inviteCode by remember { mutableStateOf("") }
    var cardCode by remember { mutableStateOf("") }
    var registerWorking by remember { mutableStateOf(false) }
    var registerMessage by remember { mutableStateOf("") }

    // The selected string is sent to the backend as `businessType` unchanged, and the radio state
    // compares by string equality, so the default above must match an entry here exactly.
    val businessTypes = listOf("小黄车卖货", "小房子团购券", "小风车获客", "无挂车获客")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(BossSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(BossSpacing.lg),
    ) {
        // 顶部导航
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(BossSpacing.md),
        ) {
            BossSecondaryButton(text = "返回", onClick = onBack)
            BossSectionHeader(
                if (isLoginMode) "登录账号" else "注册账号",
                Modifier.weight(1f),
                if (isLoginMode) "使用账号和密码登录" else "手机号注册（需填卡密激活）",
            )
        }

        // Only one card is composed at a time; the same flag also picks the header title and
        // subtitle.
        if (isLoginMode) {
            // ==================== 登录模式 ====================
            BossInfoCard(
                title = "登录",
                subtitle = "使用管理员分配的账号和密码登录",
            ) {
                BossTextField(
                    label = "账号（手机号）",
                    value = account,
                    onValueChange = { account = it },
                    modifier = Modifier.fillMaxWidth(),
                )
                BossTextField(
                    label = "密码",
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                )

                // Disables the button while a request is in flight and while either field is
                // blank. The account is trimmed before sending, but the password is sent exactly
                // as typed.
                val canLogin = !loginWorking && account.isNotBlank() && password.isNotBlank()
                BossPrimaryButton(
                    text = if (loginWorking) "登录中..." else "登录",
                    onClick = {
                        if (settings.baseUrl.isBlank()) {
                            // Checked synchronously, before any coroutine starts, so a missing
                            // backend address never reaches the network client.
                            loginMessage = "后端地址未配置，请先联系售后设置"
                            return@BossPrimaryButton
                        }
                        scope.launch {
                            // Cleared at the start of each attempt so an old error does not stay
                            // on screen next to a new request.
                            loginWorking = true
                            loginMessage = ""
                            // On success, the session is saved before binding is tried, so it
                            // stays stored even when binding then fails and `onLoginSuccess` is
                            // not called. The button text reads "登录成功" only when the bind message
                            // is empty.
                            backendClient.login(settings.baseUrl, account.trim(), password).fold(
                                onSuccess = {
                                    settingsStore.saveLoginSession(it.token, it.accountId.toString(), it.username)
                                    DeviceBindPasswordHolder.password = password
                                    val bindMessage = bindThisDevice(context, settingsStore, backendClient, settings.baseUrl, it.token, it.accountId)
                                    loginMessage = bindMessage.ifBlank { "登录成功" }
                                    if (bindMessage.isBlank()) onLoginSuccess()
                                },
                                onFailure = { loginMessage = it.message ?: "登录失败" },
                            )
                            // Runs after either `fold` branch, so the button is enabled again
                            // whether login succeeded or failed.
                            loginWorking = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canLogin,
                )

                // An empty message means nothing to show, which is why the success paths use "" as
                // their signal.
                if (loginMessage.isNotBlank()) {
                    Text(
                        text = loginMessage,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // 切换到注册
                TextButton(
                    onClick = { isLoginMode = false },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("没有账号？使用邀请码注册")
                }
            }
        } else {
            // ==================== 注册模式 ====================
            BossInfoCard(
                title = "注册",
            ) {
                BossTextField(
                    label = "手机号",
                    value = registerPhone,
                    onValueChange = { registerPhone = it },
                    modifier = Modifier.fillMaxWidth(),
                )
                BossTextField(
                    label = "设置密码（至少 6 位）",
                    value = registerPassword,
                    onValueChange = { registerPassword = it },
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                )
                BossTextField(
                    label = "卡密（运营下发的激活码，必填）",
                    value = cardCode,
                    onValueChange = { cardCode = it },
                    modifier = Modifier.fillMaxWidth(),
                )
                BossTextField(
                    label = "邀请码（邀请制时必填，可留空）",
                    value = inviteCode,
                    onValueChange = { inviteCode = it },
                    modifier = Modifier.fillMaxWidth(),
                )

                // 业务类型选择
                Text(
                    text = "选择业务类型：",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The row and its radio button both set the same value, so tapping the label or
                // the circle selects the type.
                businessTypes.forEach { type ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { registerBizType = type }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = registerBizType == type,
                            onClick = { registerBizType = type },
                        )
                        Text(type, style = MaterialTheme.typography.bodyMedium)
                    }
                }

                // `length` counts raw characters, spaces included. For example, "12345" keeps the
                // button disabled and "123456" enables it. An empty invite code is allowed.
                val canRegister = !registerWorking && registerPhone.isNotBlank() &&
                    registerPassword.length >= 6 && cardCode.isNotBlank()
                BossPrimaryButton(
                    text = if (registerWorking) "注册中..." else "注册",
                    onClick = {
                        if (settings.baseUrl.isBlank()) {
                            registerMessage = "后端地址未配置，请先联系售后设置"
                            return@BossPrimaryButton
                        }
                        if (cardCode.isBlank()) {
                            registerMessage = "请填写卡密（运营下发的激活码），卡密决定账号权益"
                            return@BossPrimaryButton
                        }
                        scope.launch {
                            registerWorking = true
                            registerMessage = ""
                            // Computed before the network call. Because `bindThisDevice` calls the
                            // same helper, registration and binding send the same fingerprint for
                            // this device.
                            val deviceFingerprint = getDeviceFingerprint(context)
                            // Phone, invite code and card code are trimmed; the password is not.
                            // On success, the message shown is the binding error if there is one,
                            // otherwise the server's message, otherwise "注册成功". Inside `ifBlank`,
                            // `it` refers to the register result, because that lambda takes no
                            // parameter.
                            backendClient.register(
                                settings.baseUrl,
                                phone = registerPhone.trim(),
                                password = registerPassword,
                                businessType = registerBizType,
                                deviceFingerprint = deviceFingerprint,
                                inviteCode = inviteCode.trim(),
                                cardCode = cardCode.trim(),
                            ).fold(
                                onSuccess = {
                                    settingsStore.saveLoginSession(it.token, it.accountId.toString(), it.username)
                                    DeviceBindPasswordHolder.password = registerPassword
                                    val bindMessage = bindThisDevice(context, settingsStore, backendClient, settings.baseUrl, it.token, it.accountId)
                                    registerMessage = bindMessage.ifBlank { it.message.ifBlank { "注册成功" } }
                                    if (bindMessage.isBlank()) onLoginSuccess()
                                },
                                onFailure = { registerMessage = it.message ?: "注册失败" },
                            )
                            // Re-enables the register button after either branch, which lets a
                            // user retry with a different card code.
                            registerWorking = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canRegister,
                )

                if (registerMessage.isNotBlank()) {
                    Text(
                        text = registerMessage,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                Text(
                    text = "注册时需填写卡密，卡密决定账号权益；填错或已用的卡密会导致注册失败。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // Switching modes leaves each form's message as it was, so an earlier error
                // reappears when the user switches back.
                TextButton(
                    onClick = { isLoginMode = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("已有账号？直接登录")
                }
            }
        }
    }
}

// ─── 辅助函数 ─────────────────────────────────────────────

/**
 * Binds this phone to the account just signed in, with its ANDROID_ID, model, fingerprint and the
 * password held in [DeviceBindPasswordHolder]. Success stores the device id, the bound flag and the
 * device credential and returns ""; a refusal (another phone already bound, say) returns its
 * message and leaves this phone unbound.
 */
private suspend fun bindThisDevice(
    context: Context,
    settingsStore: BossBackendSettingsStore,
    backendClient: BossBackendClient,
    baseUrl: String,
    token: String,
    accountId: String,
): String {
    // A null ANDROID_ID becomes "", and that empty id is still saved and sent. It is stored before
    // the bind request, so it is kept even when binding is refused.
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    settingsStore.saveAndroidId(androidId)
    // The password comes from `DeviceBindPasswordHolder`, which both callers set just before this
    // call. On success, the device credential is stored under `accountId`, the same account that
    // was just saved in the session.
    return backendClient.bindDevice(
        baseUrl, token, androidId, Build.MODEL.orEmpty(), getDeviceFingerprint(context), DeviceBindPasswordHolder.password,
    ).fold(
        onSuccess = {
            settingsStore.saveDeviceBound(true, it.deviceId)
            DeviceCredentialStore(context.applicationContext).save(accountId, it.deviceCredential)
            ""
        },
        onFailure = { "本机绑定失败：${it.message}" },
    )
}

/**
 * 生成设备指纹（SHA-256 摘要）
 */
private fun getDeviceFingerprint(context: Context): String {
    // Any `Throwable`, including a missing SHA-256 provider, yields "fp_unknown". Callers
    // therefore always get a string and never an exception, but every device that fails here sends
    // the same value.
    return try {
        // A null ANDROID_ID is replaced with "", so the input still has three `|`-separated parts.
        // For example, maker "M", model "X" and no id give "M|X|".
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""
        val rawInfo = "${Build.MANUFACTURER}|${Build.MODEL}|$androidId"
        val digest = MessageDigest.getInstance("SHA-256").digest(rawInfo.toByteArray(Charsets.UTF_8))
        // SHA-256 yields 32 bytes, and `%02x` writes each byte, negative ones included, as two
        // lowercase hex digits. The result is "fp_" plus 64 hex characters, 67 characters in all.
        val hex = digest.joinToString("") { "%02x".format(it) }
        "fp_$hex"
    } catch (e: Throwable) {
        "fp_unknown"
    }
}
