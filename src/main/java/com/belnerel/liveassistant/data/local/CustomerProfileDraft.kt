/*
 * Holds the editable state of a live-room customer profile: account and room details, script and
 * style settings, count targets kept as text, and product entries. The defaults describe a fresh
 * draft.
 */
package com.belnerel.liveassistant.data.local

/**
 * Counts such as coldSceneCountText hold raw text like "50" and are not parsed here. products
 * starts as ten empty ProductDraft slots, the same ten slots the store reads back.
 */
data class CustomerProfileDraft(
    val roomName: String = "",
    val mainProductOrService: String = "",
    val audienceName: String = "家人们",
    val robotName: String = "直播助理",
    val liveTypeText: String = "",
    val existingScriptReference: String = "",
    val liveAccountName: String = "",
    val liveRoomId: String = "",
    val liveRoomLink: String = "",
    val forbiddenRules: String = "",
    val styleRequirement: String = "自然、清楚、接地气，像真实主播口播，短句优先，不要太官方。",
    val referenceRewriteMode: String = "强力洗稿",
    val mainProductIndexText: String = "1",
    val commonAfterSale: String = "",
    val commonShipping: String = "",
    val entryRuleExtra: String = "",
    val coldSceneCountText: String = "50",
    val closingCountText: String = "15",
    val welcomeCountText: String = "24",
    val likeCountText: String = "16",
    val followCountText: String = "16",
    val danmuRuleCountText: String = "12",
    val products: List<ProductDraft> = List(10) { ProductDraft() }
)
