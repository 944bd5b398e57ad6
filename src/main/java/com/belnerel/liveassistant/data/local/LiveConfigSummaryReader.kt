/*
 * Builds a LiveConfigSummary for a live-stream console from a customer profile draft, falling back
 * first on the current DirectorConfig and then on fixed defaults. buildSummary keeps up to three
 * products that carry data and derives the live type, names, product context, after-sale text and
 * entry and safety rules. It clips each field to a fixed length with limitText. Each sample line
 * is the first non-blank text from the config's matching list, or else a template filled with the
 * audience title, the primary product name and the live type. No state is kept, so each call
 * depends only on its arguments.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.DirectorConfig

object LiveConfigSummaryReader {
    /**
     * The audience and bot defaults fill blank draft fields, and hasCustomerProfileData treats
     * names equal to them as no data.
     */
    const val DEFAULT_AUDIENCE_TITLE = "家人们"
    const val DEFAULT_BOT_NAME = "小智"
    const val DEFAULT_ENTRY_RULE = "当前是小黄车卖货，只能引导小黄车、商品卡、几号链接。"
    const val DEFAULT_FORBIDDEN_RULE = "不能引导微信、私信、电话、站外平台。"
    const val DEFAULT_LIVE_TYPE = "小黄车卖货"
    /**
     * Used when there is neither a product block nor config text; extractProductName then reads
     * the product name from it, the text between the first full-width colon and the next
     * full-width semicolon.
     */
    const val DEFAULT_PRODUCT_CONTEXT = "商品：磁吸手机壳；入口：1号链接；价格：16.8元；适用苹果各型号；以商品卡页面为准。"
    const val DEFAULT_ROOM_NAME = "android-console-room"

    fun buildSummary(
        draft: CustomerProfileDraft,
        currentConfig: DirectorConfig?,
    ): LiveConfigSummary {
        // Only products with at least one of the six live fields filled are counted toward the cap
        // of 3, so with five drafts where the second is empty, drafts 1, 3 and 4 are kept.
        val products = draft.products
            .filter { hasLiveConfigData(it) }
            .take(MAX_LIVE_PRODUCTS)
        // Any non-null config makes this true, even when the draft itself is empty.
        val hasRealData = hasCustomerProfileData(draft) ||
            products.isNotEmpty() ||
            currentConfig != null
        // The draft's live type wins; a blank one falls back to the config's text, and
        // normalizeLiveType turns a still-blank value into DEFAULT_LIVE_TYPE.
        val liveType = normalizeLiveType(draft.liveTypeText.ifBlank { currentConfig?.liveTypeText.orEmpty() })
        val roomName = draft.roomName.ifBlank { currentConfig?.roomName.orEmpty() }.ifBlank { DEFAULT_ROOM_NAME }
        val audienceTitle = draft.audienceName.ifBlank { DEFAULT_AUDIENCE_TITLE }
        val botName = draft.robotName.ifBlank { DEFAULT_BOT_NAME }
        val productContext = if (products.isEmpty()) {
            buildConfigFallbackProductSummary(currentConfig)
        } else {
            // The common after-sale and shipping values are passed empty, so service text comes
            // only from each product's own fields.
            buildProductContext(
                products = products,
                commonAfterSale = "",
                commonShipping = "",
            )
        }
        val afterSaleSummary = buildAfterSaleSummary(
            products = products,
            commonAfterSale = "",
            commonShipping = "",
        )
        val systemEntryRule = systemEntryRule(liveType)
        val systemSafetyRule = systemSafetyRule(liveType)
        // Both rules are whitespace-normalized, joined with a full-width semicolon and clipped to
        // 120 characters as one string.
        val limitationsSummary = limitText(
            listOf(systemEntryRule, systemSafetyRule)
                .map { normalizeInput(it) }
                .filter { it.isNotBlank() }
                .joinToString("；"),
            LIMITATIONS_LIMIT,
        )
        // If the first kept product has a blank name, the context starts with the placeholder
        // product name, so extraction returns that placeholder rather than falling to the generic
        // one.
        val primaryProduct = products.firstOrNull()?.name?.takeIf { it.isNotBlank() }
            ?: extractProductName(productContext)

        // productSummary and productContext are the same text, clipped to 160 and 220 characters
        // respectively.
        return LiveConfigSummary(
            hasCustomerProfile = hasRealData,
            liveType = liveType,
            roomName = roomName,
            audienceTitle = audienceTitle,
            botName = botName,
            entryRule = limitText(systemEntryRule, ENTRY_RULE_LIMIT),
            forbiddenRule = limitText(systemSafetyRule, SAFETY_RULE_LIMIT),
            productSummary = limitText(productContext, PRODUCT_LINK_LIMIT),
            productContext = limitText(productContext, PRODUCT_CONTEXT_LIMIT),
            productCount = products.size,
            afterSaleSummary = limitText(afterSaleSummary, AFTER_SALE_LIMIT),
            rules = limitationsSummary,
            coldOpenSample = firstUsable(currentConfig?.coldSceneTexts) ?: buildColdOpenSample(
                audienceTitle = audienceTitle,
                productName = primaryProduct,
                liveTypeText = liveType,
            ),
            pushOrderSample = firstUsable(currentConfig?.closingTexts) ?: buildPushOrderSample(
                audienceTitle = audienceTitle,
                productName = primaryProduct,
                liveTypeText = liveType,
            ),
            welcomeSample = firstUsable(currentConfig?.welcomeTexts) ?: buildWelcomeSample(
                audienceTitle = audienceTitle,
                productName = primaryProduct,
            ),
            followSample = firstUsable(currentConfig?.followTexts) ?: buildFollowSample(
                audienceTitle = audienceTitle,
                botName = botName,
            ),
            likeSample = firstUsable(currentConfig?.likeTexts) ?: buildLikeSample(
                audienceTitle = audienceTitle,
                productName = primaryProduct,
            ),
        )
    }

    /**
     * Length is checked after normalizing, so "  a   b  " with max 10 returns "a b". A
     * 10-character text with max 5 becomes its first 2 characters plus "...", and with max 3 or
     * less it is cut with no ellipsis. A negative max makes take throw IllegalArgumentException.
     */
    fun limitText(value: String, max: Int): String {
        val normalized = normalizeInput(value)
        if (normalized.length <= max) {
            return normalized
        }
        if (max <= 3) {
            return normalized.take(max)
        }
        return normalized.take(max - 3).trimEnd() + "..."
    }

    /**
     * Any run of whitespace, including newlines and tabs, becomes a single space after the ends
     * are trimmed.
     */
    fun normalizeInput(value: String): String {
        return value
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    // A blank or default live type, audience name and bot name alone don't count as profile data.
    private fun hasCustomerProfileData(draft: CustomerProfileDraft): Boolean {
        val liveType = normalizeInput(draft.liveTypeText)
        return draft.roomName.isNotBlank() ||
            draft.mainProductOrService.isNotBlank() ||
            draft.products.any { hasLiveConfigData(it) } ||
            (liveType.isNotBlank() && !liveType.contains("小黄车")) ||
            normalizeInput(draft.audienceName).let { it.isNotBlank() && it != DEFAULT_AUDIENCE_TITLE } ||
            normalizeInput(draft.robotName).let { it.isNotBlank() && it != DEFAULT_BOT_NAME }
    }

    /**
     * afterSale and shipping are not checked, so a product with only those fields filled is
     * dropped from the summary.
     */
    private fun hasLiveConfigData(product: ProductDraft): Boolean {
        return product.name.isNotBlank() ||
            product.linkNo.isNotBlank() ||
            product.price.isNotBlank() ||
            product.spec.isNotBlank() ||
            product.sellingPoints.isNotBlank() ||
            product.targetUsers.isNotBlank()
    }

    /**
     * The first matching keyword wins, so text containing both 小风车 and 团购 maps to the 小风车 type.
     * Unrecognized non-blank text passes through after normalizing.
     */
    private fun normalizeLiveType(value: String): String {
        val normalized = normalizeInput(value)
        return when {
            normalized.contains("小风车") -> "小风车咨询"
            normalized.contains("团购") -> "团购券卖货"
            normalized.contains("不挂车") -> "不挂车直播"
            normalized.contains("小黄车") || normalized.isBlank() -> DEFAULT_LIVE_TYPE
            else -> normalized
        }
    }

    private fun buildProductContext(
        products: List<ProductDraft>,
        commonAfterSale: String,
        commonShipping: String,
    ): String {
        val productBlocks = mutableListOf<String>()
        // Each block looks like "商品N：name；入口：…；…。" and blocks are joined with no separator. Every
        // block has at least its name part, so the default applies only when the list is empty.
        products.take(MAX_LIVE_PRODUCTS).forEachIndexed { index, product ->
            val parts = mutableListOf<String>()
            val name = product.name.ifBlank { "未命名商品" }
            parts.add("商品${index + 1}：${limitText(name, 24)}")
            if (product.linkNo.isNotBlank()) {
                parts.add("入口：${limitText(product.linkNo, 20)}")
            }
            buildPriceSpecText(product).takeIf { it.isNotBlank() }?.let {
                parts.add("价格：${limitText(it, 28)}")
            }
            buildSellingPointText(product).takeIf { it.isNotBlank() }?.let {
                parts.add("卖点：${limitText(it, 42)}")
            }
            buildServiceText(product, commonAfterSale, commonShipping).takeIf { it.isNotBlank() }?.let {
                parts.add("售后：${limitText(it, 36)}")
            }
            productBlocks.add(parts.joinToString("；") + "。")
        }
        return productBlocks.joinToString("")
            .ifBlank { DEFAULT_PRODUCT_CONTEXT }
    }

    private fun buildConfigFallbackProductSummary(currentConfig: DirectorConfig?): String {
        // listOfNotNull drops missing values, and the firstOrNull then also skips a blank role
        // description. The result is clipped to 180 characters here and again later by
        // buildSummary.
        val source = listOfNotNull(
            currentConfig?.roleDescription,
            currentConfig?.baseInitRules?.firstOrNull { it.isNotBlank() },
            currentConfig?.danmuRules?.firstOrNull { it.isNotBlank() },
        ).firstOrNull { !it.isNullOrBlank() }
        return limitText(source.orEmpty(), 180).ifBlank { DEFAULT_PRODUCT_CONTEXT }
    }

    private fun buildPriceSpecText(product: ProductDraft): String {
        val parts = mutableListOf<String>()
        if (product.price.isNotBlank()) {
            parts.add(normalizeInput(product.price))
        }
        if (product.spec.isNotBlank()) {
            parts.add(normalizeInput(product.spec))
        }
        // distinct drops the spec when, after normalizing, it is identical to the price.
        return parts.distinct().joinToString("，")
    }

    private fun buildSellingPointText(product: ProductDraft): String {
        val parts = mutableListOf<String>()
        if (product.sellingPoints.isNotBlank()) {
            parts.add(normalizeInput(product.sellingPoints))
        }
        if (product.targetUsers.isNotBlank()) {
            parts.add(normalizeInput(product.targetUsers))
        }
        return parts.distinct().joinToString("，")
    }

    private fun buildServiceText(
        product: ProductDraft,
        commonAfterSale: String,
        commonShipping: String,
    ): String {
        // A product's own value wins; the common value is used only when the product field is
        // blank.
        val afterSale = product.afterSale.ifBlank { commonAfterSale }
        val shipping = product.shipping.ifBlank { commonShipping }
        return listOf(afterSale, shipping)
            .map { normalizeInput(it) }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString("，")
    }

    private fun buildAfterSaleSummary(
        products: List<ProductDraft>,
        commonAfterSale: String,
        commonShipping: String,
    ): String {
        // Only the first kept product's after-sale and shipping are read. Parts are joined with a
        // full-width semicolon, whereas per-product service text uses a full-width comma.
        val firstProduct = products.firstOrNull()
        val afterSale = firstProduct?.afterSale.orEmpty().ifBlank { commonAfterSale }
        val shipping = firstProduct?.shipping.orEmpty().ifBlank { commonShipping }
        val summary = listOf(afterSale, shipping)
            .map { normalizeInput(it) }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString("；")
        return summary.ifBlank { "以商品卡页面展示的售后和发货说明为准。" }
    }

    /**
     * Any live type without these keywords gets the 小黄车 rule, including custom text that
     * normalizeLiveType passed through.
     */
    fun systemEntryRule(liveType: String): String {
        return when {
            liveType.contains("团购") -> "当前为团购券直播，只允许引导团购券、小房子或官方团购入口。"
            liveType.contains("小风车") -> "当前为小风车直播，只允许引导小风车或官方咨询组件。"
            liveType.contains("不挂车") -> "当前为不挂车直播，不主动引导任何商品或咨询入口，也不编造购买入口。"
            else -> "当前为小黄车直播，只允许引导小黄车、商品卡或几号链接。"
        }
    }

    fun systemSafetyRule(liveType: String): String {
        val bannedText = when {
            liveType.contains("团购") -> "禁止引导小黄车、小风车。"
            liveType.contains("小风车") -> "禁止引导小黄车、团购券、小房子。"
            liveType.contains("不挂车") -> "禁止编造或引导任何购买、商品或咨询入口。"
            else -> "禁止引导小风车、团购券、小房子。"
        }
        // The platform-wide ban is appended after a space to every branch's text.
        return bannedText + " 禁止微信、私信、电话和站外平台引导；始终遵守平台安全与合规限制。"
    }

    /**
     * A null or all-blank list gives null so the caller builds a template; a picked text is
     * clipped to 140 characters.
     */
    private fun firstUsable(texts: List<String>?): String? {
        return texts.orEmpty()
            .firstOrNull { it.isNotBlank() }
            ?.let { limitText(it, RECENT_SAMPLE_LIMIT) }
    }

    private fun extractProductName(productContext: String): String {
        val normalized = normalizeInput(productContext)
        // With no colon, substringAfter returns the whole text, so config fallback text becomes
        // everything up to its first full-width semicolon or comma. If that is blank, "当前商品" is
        // used.
        return normalized.substringAfter("：", normalized)
            .substringBefore("；")
            .substringBefore("，")
            .ifBlank { "当前商品" }
    }

    /**
     * Template samples are not passed through limitText, unlike samples taken from the config, so
     * a long product name lengthens them without bound.
     */
    private fun buildColdOpenSample(
        audienceTitle: String,
        productName: String,
        liveTypeText: String,
    ): String {
        return "${audienceTitle}，刚进来的朋友先停一下，我们现在讲的是${productName}，当前是${liveTypeText}，重点看页面入口和商品说明。"
    }

    private fun buildPushOrderSample(
        audienceTitle: String,
        productName: String,
        liveTypeText: String,
    ): String {
        return "${audienceTitle}，想了解${productName} 的价格、规格和入口，直接看当前${liveTypeText} 页面，按商品卡展示为准。"
    }

    private fun buildWelcomeSample(audienceTitle: String, productName: String): String {
        return "欢迎新进来的${audienceTitle}，正在讲${productName}，有问题直接打在公屏，我按当前资料给大家回复。"
    }

    private fun buildFollowSample(audienceTitle: String, botName: String): String {
        return "${audienceTitle}，觉得讲得清楚可以点个关注，后面${botName} 会继续把入口、规格和注意事项讲明白。"
    }

    private fun buildLikeSample(audienceTitle: String, productName: String): String {
        return "谢谢${audienceTitle} 的点赞，我们继续讲${productName}，想看的重点可以直接打在公屏。"
    }

    /**
     * MAX_LIVE_PRODUCTS caps both the filter in buildSummary and the loop in buildProductContext;
     * the other limits are character counts applied after whitespace normalizing.
     */
    private const val MAX_LIVE_PRODUCTS = 3
    private const val ENTRY_RULE_LIMIT = 100
    private const val SAFETY_RULE_LIMIT = 100
    private const val LIMITATIONS_LIMIT = 120
    private const val PRODUCT_CONTEXT_LIMIT = 220
    private const val PRODUCT_LINK_LIMIT = 160
    private const val AFTER_SALE_LIMIT = 100
    private const val RECENT_SAMPLE_LIMIT = 140
}
