package com.belnerel.liveassistant.data.local

import android.util.Log
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorRoleVersion
import kotlinx.coroutines.flow.first

class ConfigLifecycleService(
    internal val catalog: DirectorConfigCatalogStore,
    internal val basic: DirectorBasicSettingsStore,
) {
    private fun buildPreviewFromRecord(record: DirectorConfigRecord): Map<String, List<String>> {
        val audience = record.profile.audienceName.trim().ifBlank { "家人们" }
        val assistant = record.profile.assistantName.trim().ifBlank { "直播助理" }
        // Only products with a name feed the lines. Cold-scene and closing lines need at least
        // one, or i % ds.size throws ArithmeticException.
        val ds = record.products.filter { it.name.isNotBlank() }
        val roomName = record.profile.roomName.trim().ifBlank { record.config.roomName }
        val coldScene = buildList {
            // Always ten lines, cycling products by i and templates by i % 5. With 3 products,
            // i=0,3,6,9 use product 0 with templates 0,3,1,4.
            repeat(10) { i ->
                val p = ds[i % ds.size]
                // The fallback number follows the line index i, not the product's position.
                val link = p.linkNo.ifBlank { "${i + 1}号链接" }
                when (i % 5) {
                    0 -> add("${audience}，${p.name}的资料已经整理在${link}，可以按自己的需要看看。")
                    1 -> add("${audience}，想了解${p.name}可以从${link}进入，以商品页面展示为准。")
                    2 -> add("${audience}，${p.name}的主要特点是${p.sellingPoints}，需要的可以先查看详情。")
                    3 -> add("${audience}，选${p.name}时可以结合${p.priceSpec}和自己的需求慢慢比较。")
                    else -> add("${audience}，${assistant}继续为大家介绍${p.name}的商品资料。")
                }
            }
        }
        val productExplain = buildList {
            ds.forEach { p ->
                val link = p.linkNo.ifBlank { "对应链接" }
                // Five lines per named product, so the list holds 5 × ds.size entries.
                addAll(
                    listOf(
                        "${audience}，${p.name}在${link}，价格和规格是${p.priceSpec}。",
                        "${audience}，${p.name}主要卖点是${p.sellingPoints}，请结合商品详情了解。",
                        "${audience}，关于${p.name}，售后和发货说明是${p.afterSaleAndShipping}。",
                        "${audience}，需要${p.name}的可以按${link}查看，具体以商品页面为准。",
                        "${audience}，${p.name}适不适合要按自己的实际需求判断，${assistant}只介绍已填写的商品资料。",
                    )
                )
            }
        }
        val closingDeal = buildList {
            repeat(10) { i ->
                val p = ds[i % ds.size]
                val link = p.linkNo.ifBlank { "对应入口" }
                when (i % 5) {
                    0 -> add("${audience}，看好${p.name}可以通过${link}了解，不着急可以先看看商品详情。")
                    1 -> add("${audience}，需要哪一款就按自己的需求选择，${p.name}的规格以页面展示为准。")
                    2 -> add("${audience}，${p.name}的入口是${link}，有需要可以点进去了解。")
                    3 -> add("${audience}，${assistant}提醒大家按实际需要选择${p.name}，先确认价格和规格再决定。")
                    else -> add("${audience}，关于${p.name}的售后和发货，请以已填写说明和商品页面信息为准。")
                }
            }
        }
        val welcome = listOf(
            "欢迎来到$roomName，${audience}，有问题可以在直播间问。",
            "${audience}，欢迎进来，${assistant}会根据已填写的商品资料为大家介绍。",
            "欢迎新来的${audience}，今天直播间主要整理真实商品信息和选择建议。",
            "${audience}，欢迎来到$roomName，想了解哪件商品可以直接说。",
            "欢迎大家进来，${assistant}会按规则介绍本场商品。",
        )
        val like = listOf(
            "感谢${audience}的点赞和支持，${assistant}继续介绍已填写的商品资料。",
            "谢谢${audience}帮忙点亮直播间，大家按自己的需求看看商品。",
        )
        val follow = listOf(
            "感谢${audience}关注直播间，${assistant}会持续更新真实商品信息。",
            "谢谢${audience}的关注，有问题可以在直播间提问。",
        )
        val likeFollowShared = listOf(
            "感谢${audience}的点赞和关注支持，${assistant}继续按本场规则介绍商品。"
        )
        // linkedMapOf keeps these scene keys in insertion order.
        return linkedMapOf(
            "cold_scene" to coldScene,
            "product_explain" to productExplain,
            "closing_deal" to closingDeal,
            "welcome" to welcome,
            "like" to like,
            "follow" to follow,
            "like_follow_shared" to likeFollowShared,
        )
    }

    // Raises the stored rule version of a complete role document to 3 and records the previous version.
    suspend fun ensureFullRoleDescription(configId: String) {
        // An unknown configId returns without writing anything.
        val record = catalog.catalogFlow.first().records.firstOrNull { it.configId == configId } ?: return
        val settings = basic.settingsFlow.first().firstOrNull { it.configId == configId }
        val completeRoleRuleDocument = isCompleteRoleRuleDocument(record.config.roleDescription)
        if (!completeRoleRuleDocument) {
            return
        }
        // Stops once the stored version is already 3 or higher. Missing settings count as version
        // 0.
        if (completeRoleRuleDocument && (settings?.roleRuleVersion ?: 0) >= 3) {
            return
        }
        // Copying from the existing settings keeps their fields and appends to the history instead
        // of replacing it.
        val base = settings ?: DirectorBasicSettings(configId = configId)
        basic.saveSettings(
            base.copy(
                roleRuleVersion = 3,
                roleUpdatedAt = System.currentTimeMillis(),
                roleSummary = "本地规则升级",
                roleHistory = base.roleHistory + DirectorRoleVersion(
                    roleRuleVersion = base.roleRuleVersion,
                    roleSummary = record.config.roleDescription.take(120),
                    updatedAt = System.currentTimeMillis(),
                    note = "版本号修复",
                ),
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun regenerateRoleDescription(configId: String): RoleRegenerationResult {
        // A blank id throws IllegalArgumentException before any store is read.
        require(configId.isNotBlank())
        Log.e("BossRole", "regenerateRoleDescription: configId=$configId")
        // Only ACTIVE records are accepted. Others, or a missing id, throw IllegalStateException.
        val record = catalog.catalogFlow.first().records.firstOrNull { it.configId == configId && it.lifecycle == DirectorConfigLifecycle.ACTIVE }
            ?: throw IllegalStateException("当前配置不存在或已失效")
        Log.e("BossRole", "record found: planVersion=${record.planVersion}, products=${record.products.size}, roleLen=${record.config.roleDescription.length}")
        return regenerateRoleFromRecord(record).also { result ->
            Log.e("BossRole", "regeneration done, new roleLen=${result.roleDescription.length}")
        }
    }

}
