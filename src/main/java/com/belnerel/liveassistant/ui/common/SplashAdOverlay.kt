/*
 * Shows a full-screen splash ad built from an AppAdConfig and performs the action tied to it.
 * SplashAdOverlay first loads a poster through loadAdImage when the ad is an image, then counts
 * down from showSeconds and calls onDismiss. A tap anywhere calls onAction, and the skip badge
 * calls onDismiss. handleAdAction is separate and the overlay never calls it: it opens a link for
 * action "url" and otherwise copies actionValue to the clipboard.
 */
package com.belnerel.liveassistant.ui.common

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.remote.AppAdConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * APP 开屏广告 —— 一张海报，点击后：
 *   action=url   → 打开外部链接（浏览器）
 *   其他         → 复制微信号到剪贴板
 * 支持跳过；show_seconds 到时自动关闭。
 */
@Composable
fun SplashAdOverlay(
    ad: AppAdConfig,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
) {
    // The countdown never starts below 2, so a showSeconds of 0 gives 2 and a showSeconds of 5
    // gives 5.
    var remaining by remember { mutableStateOf(maxOf(ad.showSeconds, 2)) }
    var image by remember { mutableStateOf<ImageBitmap?>(null) }

    // Keyed on Unit, so this runs once while the overlay stays composed. The countdown waits until
    // the poster load finishes or fails, so the badge keeps its full value during a slow download.
    LaunchedEffect(Unit) {
        // 提前拉好海报
        if (ad.type == "image" && ad.imageUrl.isNotBlank()) {
            // Any load failure becomes null here, which leaves the text fallback on screen instead
            // of crashing the effect.
            image = runCatching { loadAdImage(ad.imageUrl) }.getOrNull()
        }
        // Starting at 3, this ticks to 2, 1 and then 0 about one second apart, so onDismiss fires
        // after roughly 3 seconds.
        while (remaining > 0) {
            delay(1000)
            remaining -= 1
        }
        onDismiss()
    }

    // The skip Surface is drawn above this Box and has its own clickable, so a tap on the badge
    // goes to onDismiss instead of onAction.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(onClick = onAction)
    ) {
        // The poster shows only after a successful load; a non-image type, a blank URL or a failed
        // load all fall back to text.
        if (image != null) {
            Image(
                bitmap = image!!,
                contentDescription = ad.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A blank title is replaced by a fixed default heading.
                Text(
                    text = ad.title.ifBlank { "开屏广告" },
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // The spacer is added only with a subtitle, so a title on its own has no trailing
                // gap.
                if (ad.subtitle.isNotBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = ad.subtitle,
                        color = Color(0xFFCCCCCC),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        // 跳过按钮（右上角）
        Surface(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
                .clickable(onClick = onDismiss),
            shape = RoundedCornerShape(20.dp),
            color = Color(0x66000000),
        ) {
            // This reads remaining, so the badge recomposes on each tick.
            Text(
                text = "跳过 $remaining",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Runs on the IO dispatcher so the blocking execute stays off the main thread; each call builds
 * its own client.
 */
private suspend fun loadAdImage(url: String): ImageBitmap = withContext(Dispatchers.IO) {
    val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    // use closes the response on every path, including the error() throws below.
    client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
        if (!resp.isSuccessful) error("图片加载失败 ${resp.code}")
        val bytes = resp.body?.bytes() ?: error("图片为空")
        // decodeByteArray returns null for bytes it cannot decode as an image.
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("图片解码失败")
        bmp.asImageBitmap()
    }
}

/** 根据广告动作执行：打开链接 / 复制微信号。返回 true 表示已处理 */
fun handleAdAction(context: Context, ad: AppAdConfig): Boolean {
    // Every action other than "url", including an empty or unknown one, takes the copy branch.
    return when (ad.action) {
        "url" -> {
            // A blank actionValue falls back to a fixed default link.
            val url = ad.actionValue.ifBlank { "https://vendor.example" }
            // NEW_TASK allows starting from a non-Activity context. runCatching absorbs a failed
            // start, such as having no app that can open the link.
            val ok = runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            if (ok.isFailure) Toast.makeText(context, "无法打开链接", Toast.LENGTH_SHORT).show()
            // Returns false only when the link could not be opened.
            ok.isSuccess
        }
        else -> {
            // Trimming makes a whitespace-only value count as empty, which shows the no-contact
            // toast instead of copying.
            val wechat = ad.actionValue.trim()
            if (wechat.isNotEmpty()) {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("wechat", wechat))
                Toast.makeText(context, "微信号「$wechat」已复制，去微信添加", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "暂无联系方式", Toast.LENGTH_SHORT).show()
            }
            // This branch always reports the action as handled, even when there was nothing to
            // copy.
            true
        }
    }
}
