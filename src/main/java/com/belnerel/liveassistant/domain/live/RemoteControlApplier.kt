/*
 * Applies a boss remote-control snapshot to this device, gated by the revision persisted in
 * DirectorSyncStateStore. An accepted snapshot goes to the playback runtime overlay, the audio
 * coordinator and the terminal store, and may switch the plan. It is then recorded both as JSON in
 * the sync state and in the in-memory lastApplied field. After a process restart,
 * reapplyPersistedRuntimeOverrides parses that JSON to restore the overlay.
 * reapplyCachedRuntimeOverrides reuses lastApplied, so it does nothing until one of those two
 * paths has run in this process.
 */
package com.belnerel.liveassistant.domain.live

import android.content.Context
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorSyncStateStore
import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.data.remote.BossRemoteControl
import com.belnerel.liveassistant.data.remote.parseRemoteControl
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator
import com.belnerel.liveassistant.ui.live.SoftwareDirectorPlaybackRuntime
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * 远控快照应用器。
 *
 * 幂等：以 [DirectorSyncStateStore.state] 的 appliedRemoteControlRevision 为门——`rc.revision <=
 * applied` 跳过。
 *
 * planId 应用：仅"切套路"，不自动 start；本机已在运行时不切套路，只以 [ApplyOutcome.planSkippedRunning] 报告。
 */
object RemoteControlApplier {

    /**
     * Returned to callers; both flags false means the snapshot was null or stale.
     */
    data class ApplyOutcome(
        /** revision 真推进、确实应用了新快照。false 表示跳过。 */
        val applied: Boolean,
        /** planId 非空但本机"已在运行"，未切套路。 */
        val planSkippedRunning: Boolean
    )

    /**
     * 应用 [rc]（null = 无新快照，整体 no-op）到本机。
     */
    suspend fun apply(context: Context, rc: BossRemoteControl?): ApplyOutcome {
        if (rc == null) return ApplyOutcome(applied = false, planSkippedRunning = false)

        val store = DirectorSyncStateStore(context)
        /**
         * If the state read throws, the applied revision counts as 0, so any positive revision is
         * applied.
         */
        val applied = runCatching { store.state().appliedRemoteControlRevision }.getOrElse { 0L }
        /**
         * Equal counts as already applied: with applied 5, revision 5 is skipped and revision 6
         * proceeds.
         */
        if (rc.revision <= applied) {
            return ApplyOutcome(applied = false, planSkippedRunning = false)
        }

        // 运行时立即生效：开关、速度、音调、音色
        applyRuntimeOverrides(rc)

        /**
         * Volume is a fraction: 0.37 becomes 37. toInt truncates, so 0.999 becomes 99, and values
         * above 1.0 clamp to 100.
         */
        val percent = (rc.volume * 100).toInt().coerceIn(0, 100)
        /**
         * Each side effect has its own runCatching, so a failure in one step does not stop the
         * later ones.
         */
        runCatching {
            LiveAudioPlaybackCoordinator.setOutputLevel(percent, rc.muted)
        }
        runCatching {
            SoftwareDirectorTerminalStore(context).updateOutput(percent, rc.muted)
        }

        // 速度：先在播放器上即时生效，再在值有变化时持久化到终端存储。
        runCatching {
            // Out-of-range speeds are clamped, for example 2.0 to 1.5 and 0.5 to 0.8.
            LiveAudioPlaybackCoordinator.setPlaybackSpeedImmediate(rc.speed.toFloat().coerceIn(0.8f, 1.5f))
        }
        runCatching {
            val terminalStore = SoftwareDirectorTerminalStore(context)
            val terminal = terminalStore.terminalFlow.first()
            if (terminal != null) {
                val newSpeed = rc.speed.toFloat().coerceIn(0.8f, 1.5f)
                // The value is written only when it differs from the stored speed, which avoids a
                // redundant store update.
                if (terminal.playbackSpeed != newSpeed) {
                    terminalStore.updatePlaybackSpeed(newSpeed)
                }
            }
        }

        var planSkippedRunning = false
        val planId = rc.planId
        if (planId.isNotBlank()) {
            runCatching {
                val terminalStore = SoftwareDirectorTerminalStore(context)
                val terminal = terminalStore.terminalFlow.first()
                // A null terminal is not treated as running, so the plan is switched in that case.
                if (terminal?.isRunning == true) {
                    // 本机运行中：不切套路，仅标记
                    planSkippedRunning = true
                } else {
                    // 本机未运行：切换当前套路并同步到终端
                    DirectorConfigCatalogStore(context).switchCurrent(planId)
                    terminalStore.selectConfig(planId, rc.planName)
                }
            }
        }

        // 记录已应用 revision + lastRemoteControlJson；失败吞掉不阻塞返回。
        runCatching {
            // The revision is recorded even if earlier steps failed, so a later snapshot with the
            // same revision will not retry them.
            store.update {
                it.copy(
                    appliedRemoteControlRevision = rc.revision,
                    lastRemoteControlJson = toSnapshotJson(rc)
                )
            }
        }

        /**
         * The cache is set even when the store update above failed.
         */
        lastApplied = rc
        return ApplyOutcome(applied = true, planSkippedRunning = planSkippedRunning)
    }

    /**
     * 把快照 toggles/speed/pitch/voice 打到运行时（即时生效，不等下次启动）。
     */
    fun applyRuntimeOverrides(rc: BossRemoteControl) {
        SoftwareDirectorPlaybackRuntime.applyRemoteControl(
            toggles = rc.toggles,
            speed = rc.speed,
            pitch = rc.pitch,
            voice = rc.voice
        )
    }

    /**
     * 进程重启恢复：从 [DirectorSyncStateStore] 持久化的 lastRemoteControlJson 解析最后一次应用的快照，
     * 重新打到运行时覆层（不调 selectConfig，不启动运行时）。
     *
     * 速度优先取终端持久化值，其次取快照值，再退回 1.0。
     *
     * @return 是否恢复了快照
     */
    suspend fun reapplyPersistedRuntimeOverrides(context: Context): Boolean {
        val persistedJson = runCatching {
            DirectorSyncStateStore(context).state().lastRemoteControlJson
        }.getOrElse { "" }
        // A blank value covers both a failed read and a snapshot that was never stored.
        if (persistedJson.isBlank()) return false
        val parsed = runCatching { parseRemoteControl(JSONObject(persistedJson)) }.getOrNull()
            ?: return false
        val terminalSpeed = runCatching {
            SoftwareDirectorTerminalStore(context).terminalFlow.first()?.playbackSpeed
        }.getOrNull()
        // The terminal's persisted speed wins: snapshot 1.2 with terminal 1.1 gives 1.1. With no
        // terminal, the parsed speed passes through unclamped.
        val effectiveRc = terminalSpeed?.let { parsed.copy(speed = effectiveSpeedForRestore(parsed.speed, it)) }
            ?: parsed
        applyRuntimeOverrides(effectiveRc)
        runCatching {
            // Only the player gets the clamped speed; the runtime overlay above receives
            // effectiveRc.speed as is.
            LiveAudioPlaybackCoordinator.setPlaybackSpeedImmediate(effectiveRc.speed.toFloat().coerceIn(0.8f, 1.5f))
        }
        // 同步 lastApplied，供 reapplyCachedRuntimeOverrides 使用。
        lastApplied = effectiveRc
        return true
    }

    /**
     * 恢复时采用的速度：终端持久化值优先，其次快照值，都缺时为 1.0；结果限制在 0.8..1.5。
     */
    fun effectiveSpeedForRestore(remoteSnapshotSpeed: Double?, terminalPersistedSpeed: Float?): Double =
        terminalPersistedSpeed?.toDouble()?.coerceIn(0.8, 1.5)
            ?: remoteSnapshotSpeed?.coerceIn(0.8, 1.5)
            ?: 1.0

    /**
     * 把进程内缓存的最后应用快照重新打到运行时覆层；无缓存时不做任何事。
     */
    fun reapplyCachedRuntimeOverrides() {
        // Runs synchronously and needs no Context, because it only reads the volatile cache.
        lastApplied?.let { applyRuntimeOverrides(it) }
    }

    /**
     * 把快照序列化为写入 [DirectorSyncStateStore] lastRemoteControlJson 的 JSON。
     */
    private fun toSnapshotJson(rc: BossRemoteControl): String {
        val togglesJson = JSONObject()
        for ((k, v) in rc.toggles) togglesJson.put(k, v)
        val stateJson = JSONObject()
            .put("toggles", togglesJson)
            .put("volume", rc.volume)
            .put("speed", rc.speed)
            .put("pitch", rc.pitch)
            .put("muted", rc.muted)
            .put("voice", rc.voice)
            .put("planId", rc.planId)
            .put("planName", rc.planName)
        // The revision sits at the top level and every other field is nested under "state".
        return JSONObject()
            .put("revision", rc.revision)
            .put("state", stateJson)
            .toString()
    }

    /** 进程内最后成功应用的快照缓存。 */
    @Volatile
    private var lastApplied: BossRemoteControl? = null

}
