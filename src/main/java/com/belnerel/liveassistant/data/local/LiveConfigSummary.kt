/*
 * Holds one immutable snapshot of live-room settings, product text and sample replies, compared by
 * value as a data class.
 */
package com.belnerel.liveassistant.data.local

/**
 * Every property is read-only and non-nullable, so each value must be given at construction; copy
 * builds a changed instance.
 */
data class LiveConfigSummary(
    val hasCustomerProfile: Boolean,
    val liveType: String,
    val roomName: String,
    val audienceTitle: String,
    val botName: String,
    val entryRule: String,
    val forbiddenRule: String,
    val productSummary: String,
    val productContext: String,
    val productCount: Int,
    val afterSaleSummary: String,
    val rules: String,
    val coldOpenSample: String,
    val pushOrderSample: String,
    val welcomeSample: String,
    val followSample: String,
    val likeSample: String,
)
