/*
 * Builds a SpeechPack from a setup draft by filling fixed Chinese templates with the draft's
 * product, audience and assistant details. It checks the ids, keeps up to ten complete products,
 * and produces ordered script sections plus event-reply lists in one section map. The pack gets a
 * random UUID, PENDING lifecycle, LOCAL_TEMPORARY source and a name taken from the draft id.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.SpeechPackLifecycle
import com.belnerel.liveassistant.domain.model.SpeechPackRewriteMode
import com.belnerel.liveassistant.domain.model.SpeechPackSourceType
import java.util.UUID

object LocalTemporarySpeechPackFactory {

    /**
     * Caps the products used by the templates. Complete products past the tenth are dropped in
     * draft order.
     */
    private const val MAX_PRODUCTS = 10

    fun build(
        draft: SetupDraft,
        configId: String,
        configName: String,
        planVersion: String,
        previous: SpeechPack? = null,
        now: Long = System.currentTimeMillis()
    ): SpeechPack {
        // Blank ids fail with IllegalArgumentException before any text is built.
        require(configId.isNotBlank()) { "configId required" }
        require(planVersion.isNotBlank()) { "planVersion required" }

        val products = draft.products
            .filter(SetupProductRules::isComplete)
            .take(MAX_PRODUCTS)
        // Filtering runs before take, so incomplete entries never use up one of the ten slots. If
        // no product is complete, build throws.
        require(products.isNotEmpty()) { "At least one complete product is required" }

        // Names that are blank or only whitespace fall back to fixed defaults; other names are
        // trimmed.
        val audience = draft.profile.audienceName.trim().ifBlank { "家人们" }
        val assistant = draft.profile.assistantName.trim().ifBlank { "直播助理" }
        // The live type changes only the wording of the first closing-deal template.
        val entryHint = entryHint(draft.profile.liveType)

        // Ten lines cycling through the products, each with one of five phrasings.
        val coldSceneBase = (0 until 10).map { index ->
            val product = products[index % products.size]
            // With three products, indices 0 to 9 use products 0,1,2,0,1,2,0,1,2,0 while the
            // template index runs 0 to 4 twice, so the pairings vary. With one product, all ten
            // lines name it.
            when (index % 5) {
                0 -> "$audience，${product.name}的资料已经整理在${product.linkNo}，可以按自己的需要看看。"
                1 -> "$audience，想了解${product.name}可以从${product.linkNo}进入，价格和规格以商品页面展示为准。"
                2 -> "$audience，${product.name}的主要特点是${product.sellingPoints}，需要的话可以先查看详情。"
                3 -> "$audience，选${product.name}时可以结合${product.priceSpec}和自己的需求慢慢比较。"
                else -> "$audience，${assistant}继续为大家整理${product.name}的真实资料，有问题可以在直播间问。"
            }
        }
        // Indexed by the same position as coldSceneBase, so it must keep at least ten entries.
        val coldSceneTails = listOf(
            "可以先看看商品图文。",
            "具体以页面展示为准。",
            "不同需求可以多比较一下。",
            "有问题可以在公屏问。",
            "我们只介绍已填写的资料。",
            "选择前请先核对自己需求。",
            "价格和规格都可以在详情里查看。",
            "这里不做额外承诺，请按页面信息选择。",
            "想了解哪一款可以直接告诉我们。",
            "后面还会继续整理更多已填写信息。"
        )
        val coldSceneAdditions = ArrayList<String>(10)
        for (index in coldSceneBase.indices) {
            // Tail i is appended to base line i, so this section always has ten lines whatever the
            // product count.
            coldSceneAdditions.add(coldSceneBase[index] + coldSceneTails[index])
        }

        // Five lines per product in product order, so one to ten products give 5 to 50 lines.
        val productExplainAdditions = mutableListOf<String>()
        for (product in products) {
            productExplainAdditions.addAll(
                listOf(
                    "$audience，${product.name}在${product.linkNo}，价格和规格是${product.priceSpec}。",
                    "$audience，${product.name}主要卖点是${product.sellingPoints}，请结合商品详情了解。",
                    "$audience，关于${product.name}，售后和发货说明是${product.afterSaleAndShipping}。",
                    "$audience，需要${product.name}的可以按${product.linkNo}查看，具体以商品页面为准。",
                    "$audience，${product.name}适不适合要按自己的实际需求判断，${assistant}只介绍已填写的商品资料。"
                )
            )
        }

        // Cycles through products and the five phrasings in the same way as the cold-scene lines.
        val closingDealBase = (0 until 10).map { index ->
            val product = products[index % products.size]
            when (index % 5) {
                0 -> "$audience，看好${product.name}可以通过${entryHint}了解，不着急可以先看看商品详情。"
                1 -> "$audience，需要哪一款就按自己的需求选择，${product.name}的规格以页面展示为准。"
                2 -> "$audience，${product.name}的入口是${product.linkNo}，有需要可以点进去了解。"
                3 -> "$audience，${assistant}提醒大家按实际需要选择${product.name}，先确认价格和规格再决定。"
                else -> "$audience，关于${product.name}的售后和发货，请以已填写说明和商品页面信息为准。"
            }
        }
        // Paired with closingDealBase by index, so it must keep at least ten entries.
        val closingDealTails = listOf(
            "先了解后再决定也可以。",
            "请不要仅凭一句话做选择。",
            "商品页面的实际信息最重要。",
            "可以按照平时的使用习惯挑选。",
            "对比清楚价格和规格再下单。",
            "需要的家人可以按入口进一步了解。",
            "请以商品展示的最新信息为准。",
            "有不明白的地方可以再问一问。",
            "选购前请先确认是否适合自己。",
            "我们继续用真实资料为大家介绍。"
        )
        val closingDealAdditions = ArrayList<String>(10)
        for (index in closingDealBase.indices) {
            closingDealAdditions.add(closingDealBase[index] + closingDealTails[index])
        }

        // roomName and liveType are inserted untrimmed, unlike the audience and assistant names.
        val welcome = listOf(
            "欢迎来到${draft.profile.roomName}，$audience，有问题可以在直播间问。",
            "$audience，欢迎进来，${assistant}会根据已填写的商品资料为大家介绍。",
            "欢迎新来的$audience，今天直播间主要整理真实商品信息和选择建议。",
            "$audience，欢迎来到${draft.profile.roomName}，想了解哪件商品可以直接说。",
            "欢迎大家进来，${assistant}会按${draft.profile.liveType}的规则介绍本场商品。"
        )
        val like = listOf(
            "感谢${audience}的点赞和支持，${assistant}继续介绍已填写的商品资料。",
            "谢谢${audience}帮忙点亮直播间，大家按自己的需求看看商品。"
        )
        val follow = listOf(
            "感谢${audience}关注直播间，${assistant}会持续更新真实商品信息。",
            "谢谢${audience}的关注，有问题可以在直播间提问。"
        )
        val likeFollowShared = listOf("感谢${audience}的点赞和关注支持，${assistant}继续按本场规则介绍商品。")
        // linkedMapOf keeps this insertion order when the lists are copied into sections.
        val replies = linkedMapOf(
            "like" to like,
            "follow" to follow,
            "like_follow_shared" to likeFollowShared
        )

        // Section order is cold_scene, product_explain, closing_deal, welcome; the reply keys are
        // then added after welcome.
        val sections = linkedMapOf(
            "cold_scene" to coldSceneAdditions,
            "product_explain" to productExplainAdditions,
            "closing_deal" to closingDealAdditions,
            "welcome" to welcome
        )
        // Event replies are stored alongside the script sections.
        replies.forEach { (section, content) -> sections[section] = content }

        // Arguments are positional, so their order must match SpeechPack's constructor. The same
        // now value fills two timestamp positions.
        return SpeechPack(
            UUID.randomUUID().toString(),
            configId,
            configName,
            localPackName(draft.draftId),
            SpeechPackRewriteMode.MEDIUM,
            emptyMap(),
            false,
            false,
            0,
            sections,
            now,
            0L,
            0,
            SpeechPackLifecycle.PENDING,
            0L,
            draft.draftId,
            planVersion,
            "",
            "",
            emptyList(),
            SpeechPackSourceType.LOCAL_TEMPORARY,
            now
        )
    }

    /**
     * Compares the trimmed live type with three known values. Any other value, including blank,
     * gets the default hint.
     */
    private fun entryHint(liveType: String): String = when (liveType.trim()) {
        "不挂车" -> "直播间已填写的商品资料"
        "团购券" -> "团购券或官方团购入口"
        "小风车" -> "小风车或官方咨询组件"
        else -> "小黄车、商品卡或对应链接"
    }
}

/**
 * Uses at most the first eight characters of the draft id; shorter ids are used whole.
 */
fun localPackName(draftId: String): String = "本地临时话术_${draftId.take(8)}"
