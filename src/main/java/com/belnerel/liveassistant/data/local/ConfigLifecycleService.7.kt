package com.belnerel.liveassistant.data.local

import android.util.Log
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorRoleVersion
import kotlinx.coroutines.flow.first

class ConfigLifecycleService(
    private val catalog: DirectorConfigCatalogStore,
    private val basic: DirectorBasicSettingsStore
) {
    suspend fun regenerateRoleFromRecord(record: DirectorConfigRecord): RoleRegenerationResult {
        // Only an ACTIVE record with the same configId qualifies. Otherwise error() throws
        // IllegalStateException.
        val current = catalog.catalogFlow.first().records.find { it.configId == record.configId && it.lifecycle == DirectorConfigLifecycle.ACTIVE }
            ?: error("当前配置不存在或已失效")
        val settings = basic.settingsFlow.first().find { it.configId == current.configId }
        // Blank allowed or forbidden text falls back to the live-type defaults, each field
        // separately. Entry type text has no fallback.
        val entry = AutomaticEntryRules(
            settings?.allowedEntryText.orEmpty().ifBlank { automaticEntryRules(current.profile.liveType).allowed },
            settings?.forbiddenEntryText.orEmpty().ifBlank { automaticEntryRules(current.profile.liveType).forbidden },
            settings?.entryTypeText.orEmpty()
        )
        val newRole = buildFullRoleDescription(current.profile, current.products, entry)
        val now = System.currentTimeMillis()
        Log.e("BossRole", "buildFullRoleDescription: newLen=${newRole.length}, productCount=${current.products.size}")
        val updated = current.copy(
            updatedAt = now,
            config = current.config.copy(
                roleDescription = newRole,
                updatedAt = now
            )
        )
        // The catalog is saved first. `current` still holds the old description, so the history
        // entry below is built from it.
        catalog.upsert(updated)
        val base = settings ?: DirectorBasicSettings(configId = current.configId)
        // The next version is always at least 3 and one above the stored one: a stored 0 gives 3,
        // a stored 5 gives 6.
        val nextRuleVersion = maxOf(2, base.roleRuleVersion) + 1
        // Keep the previous role description in the history before it is replaced.
        val nextHistory = if (current.config.roleDescription.trim().isBlank()) base.roleHistory else {
            (base.roleHistory + DirectorRoleVersion(
                maxOf(1, base.roleRuleVersion),
                current.config.roleDescription.trim(),
                base.roleRuleUpdatedAt.takeIf { it > 0L } ?: current.updatedAt,
                base.roleRuleUpdatedBy.ifBlank { "历史版本" }
            )).distinctBy { it.version to it.description }.takeLast(30)
        }
        // History is deduplicated on version plus description and capped at the 30 most recent
        // entries.
        basic.saveSettings(base.copy(
            roleRuleVersion = nextRuleVersion,
            roleRuleUpdatedAt = now,
            roleRuleUpdatedBy = "本地规则生成",
            roleHistory = nextHistory,
            updatedAt = now
        ))
        return RoleRegenerationResult(current.configId, newRole, nextRuleVersion, true)
    }

    /**
     * Product order and every listed field change the result. This is a 32-bit String hash, so
     * equal drafts give equal fingerprints but not the reverse.
     */
    private fun planFingerprint(draft: SetupDraft): String = listOf(
        draft.draftId,
        draft.profile.liveType,
        draft.profile.roomName,
        draft.profile.audienceName,
        draft.profile.assistantName,
        draft.products.joinToString("|") { "${it.productId}:${it.name}:${it.linkNo}:${it.priceSpec}:${it.sellingPoints}:${it.afterSaleAndShipping}" },
        draft.room.platform,
        draft.room.shareLink,
        draft.room.roomId,
        draft.voice.voiceId,
        draft.voice.speed,
        draft.voice.pitch,
        draft.voice.volume
    ).joinToString("#").hashCode().toString()

    private fun buildPlanConfig(record: DirectorConfigRecord, primary: SetupProduct, entry: AutomaticEntryRules): DirectorConfig {
        // Blank fields are dropped before joining. If all are blank, the intro line uses the
        // product name alone.
        val summary = listOf(primary.name, primary.linkNo, primary.priceSpec, primary.sellingPoints).map { it.trim() }.filter { it.isNotBlank() }.joinToString("，")
        val audience = record.profile.audienceName.trim().ifBlank { "家人们" }
        val afterSale = primary.afterSaleAndShipping.trim().takeIf { it.isNotBlank() }
        return record.config.copy(
            name = record.profile.roomName.trim(),
            title = record.profile.roomName.trim(),
            liveType = record.profile.liveType,
            roleDescription = buildFullRoleDescription(record.profile, record.products, entry),
            notes = listOfNotNull(
                "按${record.profile.liveType}规则讲解真实商品资料，只引导${entry.allowed}；禁止${entry.forbidden}。",
                afterSale?.let { "售后与发货仅按已填写资料说明：$it" }
            ),
            constraints = listOf("围绕真实商品资料回答；不编造价格、规格、优惠、时效或承诺。"),
            productIntro = listOf("$audience，${summary.ifBlank { primary.name }}，可以按自己的需要看看商品信息。"),
            productGuide = listOf("$audience，需要的话请按${entry.allowed}选择，具体以商品页面展示为准。"),
            welcomeLines = listOf("欢迎{name}来到直播间，有问题可以在公屏问。"),
            thanksLines = listOf("感谢{name}的点赞支持。"),
            followLines = listOf("感谢{name}关注直播间。"),
            talkLines = listOf("现在为大家继续讲解商品资料。"),
            updatedAt = System.currentTimeMillis()
        )
    }
}
