/*
 * Holds one customer's live-session configuration as a single immutable value, with its products
 * and per-category counts.
 */
package com.belnerel.liveassistant.domain.model

/**
 * Because existingScriptReference has a default but sits before required fields, callers that omit
 * it must pass the later fields by name. The same goes for every defaulted field after updatedAt.
 * Equality compares all fields, products included.
 */
data class CustomerProfile(
    val id: String,
    val configName: String,
    val platform: String,
    val liveType: LiveType,
    val roomName: String,
    val mainProductOrService: String,
    val audienceName: String,
    val robotName: String,
    val entryType: EntryType,
    val forbiddenRules: String,
    val styleRequirement: String,
    val existingScriptReference: String = "",
    val products: List<ProductInfo>,
    val createdAt: Long,
    val updatedAt: Long,
    val liveTypeText: String = "小黄车",
    val entryRuleText: String = "",
    val referenceRewriteMode: String = "强力洗稿",
    val mainProductIndex: Int = 1,
    val commonAfterSale: String = "",
    val commonShipping: String = "",
    val entryRuleExtra: String = "",
    val coldSceneCount: Int = 50,
    val closingCount: Int = 15,
    val welcomeCount: Int = 15,
    val likeCount: Int = 10,
    val followCount: Int = 10,
    val danmuRuleCount: Int = 12
)
