package com.belnerel.liveassistant.data.local

import android.content.Context
import android.util.Log
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.SpeechPackLifecycle
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 冷场话术包【立即生效】切换。
 *
 * 把一个冷场话术包接进运行链路：
 *   1. 校验包归属（packId 必须属于当前 configId、处于 ACTIVE、有可播放的音频）；
 *   2. 写一条 PackSwitchIntent(PENDING) 意图；
 *   3. 把包内的冷场脚本（ScriptEntry）映射为 FIXED_AUDIO 的 DirectorTtsModuleItem，
 *      写入 cold_scene 模块条目，并记录 customColdPackId=packId；
 *   4. 若包带有声音，把 voiceId/voiceName 应用到方案的基础设置；
 *   5. 更新话术包的最近使用记录；
 *   6. 把意图标记为 COMMITTED。
 *
 * 所有副作用落到已有的 SpeechPackStore / ScriptEntryStore /
 * DirectorTtsModuleStore / DirectorBasicSettingsStore / PackSwitchIntentStore。
 */
object ColdPackSwitchService {

    private val switchMutexes = ConcurrentHashMap<String, Mutex>()

    // 每个方案一把锁，同一方案的切换串行执行
    private fun mutexFor(configId: String): Mutex = switchMutexes.getOrPut(configId) { Mutex() }

    data class SwitchOutcome(
        val packName: String,
        val itemCount: Int,
        val voiceSwitched: Boolean,
    )

    /**
     * 立即生效切换。Result.failure 携带面向用户的失败原因。
     * @param configId 当前方案（只切当前这个）
     * @param packId 目标话术包
     */
    suspend fun switchColdPack(
        context: Context,
        configId: String,
        packId: String,
    ): Result<SwitchOutcome> = mutexFor(configId).withLock {
        /**
         * withLock is not reentrant, so the locked body must never call switchColdPack itself.
         */
        switchColdPackLocked(context, configId, packId)
    }

    private suspend fun switchColdPackLocked(
        context: Context,
        configId: String,
        packId: String,
    ): Result<SwitchOutcome> = runCatching {
        val packStore = SpeechPackStore(context)
        val pack = packStore.packsFlow.first()
            .firstOrNull { it.id == packId && it.configId == configId && it.lifecycle == SpeechPackLifecycle.ACTIVE }
            ?: error("话术包不存在、不属于当前方案或已删除")

        // 1) 校验包内至少有一条可播放的音频（防“切上去没声”）
        val entries = ScriptEntryStore(context).entriesFor(configId, "cold_scene")
            .filter { it.packId == packId }
        val playable = entries.any {
            it.enabled && it.localAudioPath.isNotBlank() &&
                runCatching { val f = File(it.localAudioPath); f.isFile && f.canRead() && f.length() >= 512 }.getOrDefault(false)
        }
        // A pack with no cold_scene entries passes this check and replaces the module items with
        // an empty list.
        if (entries.isNotEmpty() && !playable) error("该话术包没有任何可播放的音频，不能切换（请先生成或上传音频）")

        // 2) 把包内条目映射为 cold_scene 模块 items（替换原有内容）
        val moduleStore = DirectorTtsModuleStore(context)
        val allModules = moduleStore.modulesFlow(configId).first()
        val coldModule = allModules.firstOrNull { it.moduleKey == "cold_scene" }
            ?: error("冷场模块不存在")
        // Positions are renumbered from zero after sorting, so entry sortOrders 5, 2, 9 become 1,
        // 0, 2.
        val newItems: List<DirectorTtsModuleItem> = entries.sortedBy { it.sortOrder }.mapIndexed { index, entry ->
            DirectorTtsModuleItem(
                itemId = entry.entryId,
                mode = DirectorTtsItemMode.FIXED_AUDIO,
                enabled = entry.enabled,
                textDraft = entry.textContent,
                localAudioPath = entry.localAudioPath,
                sortOrder = index,
                note = "冷场话术包：${pack.packName}",
            )
        }

        // 先写 PackSwitchIntent(PENDING)，中途中断时可由 repairPendingSwitches 重跑
        val intentStore = PackSwitchIntentStore(context)
        // This is written only after every check has passed, so a rejected switch leaves no
        // PENDING intent behind.
        intentStore.save(configId, PackSwitchIntent(packId, "PENDING"))

        val newColdModule = coldModule.copy(
            items = newItems,
            customColdPackId = pack.id,
        )
        moduleStore.upsertModule(configId, newColdModule)

        // 3) 包内声音应用到方案默认声音
        var voiceSwitched = false
        if (pack.voiceId.isNotBlank()) {
            val settingsStore = DirectorBasicSettingsStore(context)
            val settings = settingsStore.settingsFlow.first().firstOrNull { it.configId == configId }
                ?: DirectorBasicSettings(configId = configId)
            settingsStore.saveSettings(
                settings.copy(voiceId = pack.voiceId, voiceName = pack.voiceName.ifBlank { pack.voiceId }, updatedAt = System.currentTimeMillis()),
            )
            voiceSwitched = true
        }

        // 4) 记录最近使用
        packStore.markPackUsed(packId)

        // 5) 标记意图完成（COMMITTED）
        intentStore.save(configId, PackSwitchIntent(packId, "COMMITTED"))

        // itemCount includes disabled entries.
        SwitchOutcome(packName = pack.packName, itemCount = newItems.size, voiceSwitched = voiceSwitched)
    }

    /**
     * 修复上次未完成的切换。
     * 若意图停在 PENDING 且带有 packId，就把切换重跑一次；重跑的结果被忽略。
     */
    suspend fun repairPendingSwitches(context: Context, configId: String) {
        if (configId.isBlank()) return
        val intent = runCatching { PackSwitchIntentStore(context).load(configId) }.getOrNull() ?: return
        if (intent.state != "PENDING") return
        if (intent.packId.isBlank()) return
        Log.i("BossColdPack", "修复未完成的切换意图：config=$configId pack=${intent.packId}")
        // This goes through switchColdPack, so it waits for the same per-config lock. If the rerun
        // fails before committing, the intent stays PENDING and the next repair tries again.
        runCatching { switchColdPack(context, configId, intent.packId) }
    }
}
