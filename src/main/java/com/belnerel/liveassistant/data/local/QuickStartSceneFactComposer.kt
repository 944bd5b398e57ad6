/*
 * Turns the three setup profile types into ordered label/value pairs and rebuilds each type from a
 * map keyed by label. Each compose method keeps only non-blank fields in a fixed order and appends
 * the quick tags as one joined line. Each restore method reads the same labels back, so the label
 * strings in a compose method and in its restore counterpart must stay identical.
 */
package com.belnerel.liveassistant.data.local

object QuickStartSceneFactComposer {

    /**
     * Pairs come out in the order of the list below, with the quick-tag pair last; a ticket whose
     * fields are all blank and which has no tags yields an empty list.
     */
    fun grouponFacts(ticket: SetupGrouponTicket): List<Pair<String, String>> {
        val base = listOf(
            "团购券/套餐名称" to ticket.packageName,
            "团购价" to ticket.price,
            "门市价/原价" to ticket.marketPrice,
            "门店/店铺名称" to ticket.storeName,
            "套餐内容" to ticket.packageContent,
            "适用门店" to ticket.applicableStores,
            "使用规则" to ticket.usageRules,
            "核销方式" to ticket.redeemRules,
            "有效期" to ticket.validPeriod,
            "是否需预约" to ticket.bookingRules,
            "售后/退改说明" to ticket.afterSaleRules,
        )
        // Blank values are dropped here, and the tag pair is added only when quickTags is
        // non-empty, joined with "、" so that parseQuickTags can split it again.
        return base
            .filter { it.second.isNotBlank() }
            .plus(ticket.quickTags.takeIf { it.isNotEmpty() }?.let { listOf("已确认快捷项" to it.joinToString("、")) } ?: emptyList())
    }

    fun leadFacts(profile: SetupLeadProfile): List<Pair<String, String>> {
        val base = listOf(
            "项目/服务名称" to profile.serviceName,
            "适合人群" to profile.targetAudience,
            "核心利益点" to profile.coreBenefits,
            "提交后可获得" to profile.userGets,
            "留资入口说明" to profile.entryDescription,
            "需提交信息" to profile.submittedInfo,
            "跟进方式" to profile.followUpDescription,
        )
        return base
            .filter { it.second.isNotBlank() }
            .plus(profile.quickTags.takeIf { it.isNotEmpty() }?.let { listOf("已确认快捷项" to it.joinToString("、")) } ?: emptyList())
    }

    fun noEntryFacts(profile: SetupNoEntryProfile): List<Pair<String, String>> {
        val base = listOf(
            "本场主题" to profile.topic,
            "主要讲解内容" to profile.mainContent,
            "核心亮点" to profile.coreHighlights,
            "互动引导方向" to profile.interactionDirection,
            "需避免话题" to profile.avoidTopics,
        )
        return base
            .filter { it.second.isNotBlank() }
            .plus(profile.quickTags.takeIf { it.isNotEmpty() }?.let { listOf("已确认快捷项" to it.joinToString("、")) } ?: emptyList())
    }

    /**
     * Any label missing from the map restores as an empty string, which matches how blank fields
     * were left out when composing.
     */
    fun restoreGrouponFromFacts(lines: Map<String, String>): SetupGrouponTicket =
        SetupGrouponTicket(
            packageName = lines["团购券/套餐名称"].orEmpty(),
            price = lines["团购价"].orEmpty(),
            marketPrice = lines["门市价/原价"].orEmpty(),
            storeName = lines["门店/店铺名称"].orEmpty(),
            packageContent = lines["套餐内容"].orEmpty(),
            applicableStores = lines["适用门店"].orEmpty(),
            usageRules = lines["使用规则"].orEmpty(),
            redeemRules = lines["核销方式"].orEmpty(),
            // Falls back to the older combined booking/redeem label when the booking line is blank
            bookingRules = lines["是否需预约"].orEmpty().ifBlank { lines["预约/核销说明"].orEmpty() },
            validPeriod = lines["有效期"].orEmpty(),
            afterSaleRules = lines["售后/退改说明"].orEmpty(),
            quickTags = parseQuickTags(lines["已确认快捷项"].orEmpty()),
        )

    fun restoreLeadFromFacts(lines: Map<String, String>): SetupLeadProfile =
        SetupLeadProfile(
            serviceName = lines["项目/服务名称"].orEmpty(),
            targetAudience = lines["适合人群"].orEmpty(),
            coreBenefits = lines["核心利益点"].orEmpty(),
            userGets = lines["提交后可获得"].orEmpty(),
            entryDescription = lines["留资入口说明"].orEmpty(),
            submittedInfo = lines["需提交信息"].orEmpty(),
            followUpDescription = lines["跟进方式"].orEmpty(),
            quickTags = parseQuickTags(lines["已确认快捷项"].orEmpty()),
        )

    /**
     * Keys must match the labels written by noEntryFacts; a label that differs is read as empty
     * without any error.
     */
    fun restoreNoEntryFromFacts(lines: Map<String, String>): SetupNoEntryProfile =
        SetupNoEntryProfile(
            topic = lines["本场主题"].orEmpty(),
            mainContent = lines["主要讲解内容"].orEmpty(),
            coreHighlights = lines["核心亮点"].orEmpty(),
            interactionDirection = lines["互动引导方向"].orEmpty(),
            avoidTopics = lines["需避免话题"].orEmpty(),
            quickTags = parseQuickTags(lines["已确认快捷项"].orEmpty()),
        )

    /**
     * Splits on the ideographic comma, the full-width comma and the ASCII comma, trims each piece,
     * drops blanks and removes duplicates while keeping the first occurrence; for example "a、 b
     * ,a" becomes [a, b]. A tag that itself contains one of these separators comes back as several
     * tags.
     */
    private fun parseQuickTags(raw: String): List<String> =
        raw.split('、', '，', ',')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
}
