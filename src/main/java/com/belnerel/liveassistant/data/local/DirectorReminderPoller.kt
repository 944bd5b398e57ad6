package com.belnerel.liveassistant.data.local

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.MainActivity
import com.belnerel.liveassistant.R
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.live.RemoteControlApplier
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * 导播台端远程提醒轮询器。
 *
 * start 后每 30s 拉一次账号提醒：
 * - 拉到的、本机未出过系统通知的提醒 → 出本机系统通知；
 * - **通知真显示成功后**才记入待 ACK 队列并 ACK（显示失败不 ACK，下轮重试）；
 * - 下发了 remoteControl → 交给 RemoteControlApplier 处理；
 * - 待 ACK 队列按 token 哈希落盘 DataStore，重启后恢复。
 */
object DirectorReminderPoller {

    private const val TAG = "DirectorReminderPoller"

    private const val POLL_INTERVAL_MS = 30_000L

    /** 系统通知渠道（仅"通知真显示成功"才 ACK 清队列）。 */
    private const val CHANNEL_ID = "director_reminders"
    private const val CHANNEL_NAME = "导播提醒"
    private const val NOTIFICATION_ID = 22514

    @Volatile
    private var contextRef: Context? = null

    /** 当前轮询身份（baseUrl + token）；换号/停止时换代次使旧轮询退出。 */
    @Volatile
    private var identity: PollIdentity? = null

    @Volatile
    private var generation: Long = 0L

    /** 已通知过的提醒 id，防同一条重复通知。 */
    private val notifiedIds: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    /**
     * 已通知、待 ACK 清队列的提醒 ID 队列（含上一轮 ACK 失败没清完的）。
     */
    private val pendingAckIds: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    /** 限长：待 ACK 队列上限，超过丢最老一批。 */
    private const val MAX_PENDING_ACK = 20

    /** 权限缺失告警只打一次，避免每轮轮询刷屏日志。 */
    @Volatile
    private var permissionWarned = false

    /**
     * pendingAckIds 自上次成功落盘后是否有变化。
     * **只在变化时才 persist**，避免每轮轮询都触发 DataStore 写盘。
     */
    @Volatile
    private var pendingAckDirty = false

    private var pollJob: Job? = null
    private var transitionJob: Job? = null
    private val pollScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private data class PollIdentity(val baseUrl: String, val token: String, val tokenHash: String, val generation: Long)

    /**
     * token 的 SHA-256 十六进制摘要，用作 DataStore 键的账号隔离（token 本身不落盘）。
     * 失败返回空串。
     */
    private fun tokenHashOf(token: String): String {
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            val bytes = md.digest(token.toByteArray(Charsets.UTF_8))
            // 32 digest bytes give 64 lowercase hex chars.
            bytes.joinToString("") { "%02x".format(it) }
        } catch (t: Throwable) {
            // 空串 → persistPendingAck 不落盘。
            ""
        }
    }

    fun start(context: Context, baseUrl: String, token: String) {
        contextRef = context.applicationContext
        val tokenHash = tokenHashOf(token)
        val current = identity
        // Same server and same token hash: the running loop and its generation are kept and only
        // the stored token is refreshed.
        if (current != null && current.baseUrl == baseUrl && current.tokenHash == tokenHash) {
            identity = current.copy(token = token)
            return
        }

        generation += 1L
        val newIdentity = PollIdentity(baseUrl, token, tokenHash, generation)
        identity = newIdentity
        // Both sets belonged to the previous identity. The new identity's pending ids are restored
        // from disk below.
        notifiedIds.clear()
        pendingAckIds.clear()
        val oldJob = pollJob
        val ctx = context.applicationContext
        val loadToken = tokenHash
        val loadGeneration = generation
        transitionJob?.cancel()
        transitionJob = pollScope.launch {
            if (oldJob != null && oldJob.isActive) {
                try {
                    oldJob.cancelAndJoin()
                } catch (_: Throwable) {
                }
            }
            // Recheck after the old loop has finished. A stop() or another start() during the join
            // has bumped the generation, so this transition must not launch a loop.
            if (identity?.generation != newIdentity.generation) return@launch

            // 恢复上次落盘的待 ACK 队列（按 token 哈希隔离账号）。
            val loaded = try {
                ReminderAckStore(ctx).load(loadToken)
            } catch (_: Throwable) { emptyList<String>() }
            // Merge the restored ids only if no newer start() or stop() ran while DataStore was
            // read. Otherwise they would land in another identity's queue.
            if (identity?.generation == loadGeneration && loaded.isNotEmpty()) {
                synchronized(pendingAckIds) {
                    for (id in loaded) pendingAckIds.add(id)
                }
                // 同步进 notifiedIds：这些提醒本机已通知过（只是还没 ACK），重启不重复推。
                synchronized(notifiedIds) {
                    for (id in loaded) notifiedIds.add(id)
                }
            }
            pollJob = pollScope.launch { pollLoop(newIdentity) }
        }
    }

    fun stop(context: Context) {
        contextRef = context.applicationContext
        generation += 1L
        identity = null
        // The loop may already have been launched; the generation check in pollLoop ends it either
        // way.
        transitionJob?.cancel()
        transitionJob = null
        pollJob?.cancel()
        pollJob = null
    }

    private suspend fun pollLoop(startedIdentity: PollIdentity) {
        while (identity?.generation == startedIdentity.generation) {
            // A failing round does not end the loop; it waits one interval and tries again.
            runCatching { pollOnce(startedIdentity) }
            delay(POLL_INTERVAL_MS)
        }
    }

    private suspend fun pollOnce(startedIdentity: PollIdentity) {
        val id = startedIdentity
        // Blank credentials skip the network call, but the loop keeps running.
        if (id.baseUrl.isBlank() || id.token.isBlank()) return
        val result = BossBackendClient().fetchAccountReminders(id.baseUrl, id.token)
        // A stop or account switch during the fetch makes the result stale, so it is dropped.
        if (identity?.generation != id.generation) return
        if (result.isFailure) return
        val payload = result.getOrThrow()

        // 快照已通知集合：本轮开始时读取一次，避免每条提醒都锁一次。
        val notifiedSnapshot = synchronized(notifiedIds) { notifiedIds.toSet() }
        val ctx = contextRef
        for (item in payload.reminders) {
            if (item.id in notifiedSnapshot) continue
            if (identity?.generation != id.generation) return
            // 【关键·不丢不重】先通知，**成功才记入 pendingAckIds**（待 ACK 队列），
            // 失败不记入，下轮重拉重试。这样通知没真显示就绝不会被 ACK 清队列。
            val shown = showReminderNotification(ctx ?: continue, item.message)
            if (shown) {
                synchronized(notifiedIds) { notifiedIds.add(item.id) }
                synchronized(pendingAckIds) { pendingAckIds.add(item.id) }
                pendingAckDirty = true
            }
        }
        // 限长：待 ACK 队列超限丢最老（防无界膨胀）。
        trimPendingAck()

        // 待 ACK 有变化时才落盘。
        persistPendingAck(id.tokenHash)

        // 远程控制指令交给 RemoteControlApplier；守 generation 门，防旧身份在新身份激活后执行。
        val rc = payload.remoteControl
        // Skipped when there is no context or the identity has changed since the fetch.
        if (identity?.generation == id.generation && rc != null && ctx != null) {
            runCatching { RemoteControlApplier.apply(ctx, rc) }
        }

        // ACK comes after persisting. If the app dies between notify and ACK, the ids are still on
        // disk and get ACKed after restart.
        ackPendingFor(id)
    }

    /**
     * ACK 当前待 ACK 队列：取 pendingAckIds 快照 → ackAccountReminders → 成功才从
     * pendingAckIds 移除；失败则保留（下轮重试，不丢）。每轮 pollOnce 末尾调用。
     */
    private suspend fun ackPendingFor(id: PollIdentity) {
        // Take a copy of the batch. Ids added while the request is in flight stay pending and are
        // never removed without being ACKed.
        val batch = synchronized(pendingAckIds) { pendingAckIds.toList() }
        if (batch.isEmpty()) return
        val ok = runCatching {
            BossBackendClient().ackAccountReminders(id.baseUrl, id.token, batch).getOrDefault(false)
        }.getOrDefault(false)
        // If the identity changed during the ACK request, leave the set alone, because it now
        // belongs to the new identity.
        if (identity?.generation != id.generation) return
        if (ok) {
            synchronized(pendingAckIds) {
                for (x in batch) pendingAckIds.remove(x)
            }
            // ACK 成功后队列清空（或部分清）→ 标脏落盘，反映真实队列状态。
            pendingAckDirty = true
            persistPendingAck(id.tokenHash)
        }
        // ACK 失败：不清队列，下轮重试；不标脏，避免无谓写盘。
    }

    /** 把待 ACK 队列落盘（持久化重启前状态）。**仅在变化时才写盘**。 */
    private suspend fun persistPendingAck(tokenHash: String) {
        if (!pendingAckDirty) return
        // tokenHash 为空串 → 不落盘，避免多账号混写同一 key。
        val ctx = contextRef ?: return
        if (tokenHash.isBlank()) return
        val snapshot = synchronized(pendingAckIds) { pendingAckIds.toList() }
        // The dirty flag is cleared only when the write succeeds, so a failed save is retried next
        // round.
        runCatching { ReminderAckStore(ctx).save(tokenHash, snapshot) }
            .onSuccess { pendingAckDirty = false }
    }

    /** 限长裁剪：待 ACK 队列超 MAX_PENDING_ACK → 丢最老一批（LinkedHashSet 保留插入序）。 */
    private fun trimPendingAck() {
        synchronized(pendingAckIds) {
            while (pendingAckIds.size > MAX_PENDING_ACK) {
                // Relies on the insertion order of the set from mutableSetOf. For example, 23
                // pending ids lose the 3 oldest, and those 3 are never ACKed.
                val oldest = pendingAckIds.firstOrNull() ?: break
                pendingAckIds.remove(oldest)
                pendingAckDirty = true
            }
        }
    }

    /**
     * 待 ACK 队列落盘存储（DataStore，按 token 哈希分键 → 账号隔离），
     * 以 JSONArray 字符串存储。
     */
    private class ReminderAckStore(private val context: Context) {
        // key 用 token 哈希前缀：不同账号有独立的待 ACK 命名空间。
        private fun keyFor(tokenHash8: String) = stringPreferencesKey("pending_ack_${tokenHash8.take(32)}")

        /**
         * 读取指定 token 哈希名下的待 ACK 列表。无记录或出错返回空表。
         */
        suspend fun load(tokenHash8: String): List<String> {
            return runCatching {
                val prefs = context.reminderAckDataStore.data.first()
                val json = prefs[keyFor(tokenHash8)] ?: ""
                if (json.isBlank()) emptyList()
                else {
                    JSONArray(json).let { arr ->
                        (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.isNotBlank() }
                    }
                }
            }.getOrDefault(emptyList())
        }

        suspend fun save(tokenHash8: String, ids: List<String>) {
            // The in-memory set is trimmed to the same cap before saving, so this normally keeps
            // every id.
            val arr = JSONArray(ids.take(MAX_PENDING_ACK).toList())
            context.reminderAckDataStore.edit { it[keyFor(tokenHash8)] = arr.toString() }
        }
    }

    /**
     * 本机通知真显示。返回 true = 通知已实际发出（调用方才能安全 ACK 清队列）；
     * false = 未真显示（任何一层失败，调用方留 pending 下轮重试）。
     */
    private fun showReminderNotification(context: Context, message: String): Boolean {
        return try {
            ensureChannel(context)
            val mgr = NotificationManagerCompat.from(context)
            // False both when POST_NOTIFICATIONS is not granted on Android 13+ and when the user
            // has blocked the app's notifications.
            if (!mgr.areNotificationsEnabled()) {
                // 权限未开 / 通知被屏蔽 → 不显示 → 不 ACK（留 pending，开权限后下轮补发）。
                // 只打一次日志，避免每 30s 轮询刷屏。
                if (!permissionWarned) {
                    permissionWarned = true
                    Log.w(TAG, "通知权限未开启，提醒不会 ACK（可在系统设置中开启）")
                }
                return false
            }
            val notifyIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means every reminder shares one
            // PendingIntent. FLAG_IMMUTABLE is required when targeting Android 12+.
            val pendingIntent = PendingIntent.getActivity(
                context, 0, notifyIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_director_reminder)
                .setContentTitle(CHANNEL_NAME)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .build()
            // Every reminder uses the same id, so a newer one replaces any reminder still shown.
            mgr.notify(NOTIFICATION_ID, notification)
            true
        } catch (t: Throwable) {
            // 通道创建 / intent 构造 / notify 任一异常都不会真显示 → false → 不 ACK，留 pending 下轮重试。
            Log.w(TAG, "发送远启提醒通知失败（下轮重试）：${t.message}")
            false
        }
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only on API 26+. Below that, the builder's priority applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is kept as is. Android does not let an app change a channel's
        // importance or sound after creation, so edits here only reach devices where the channel
        // does not exist yet.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "运营后台/手机遥控下发的远启提醒"
            enableVibration(true)
            setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null)
        }
        notificationManager.createNotificationChannel(channel)
    }
}
