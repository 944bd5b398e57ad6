/*
 * Describes a role: name, description, speaking style, background, audience and fact and risk
 * constraints, kept alongside the raw body.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossRoleProfile(
    val id: String,
    val configId: String,
    val roleName: String,
    val roleDescription: String,
    val speakingStyle: String,
    val businessBackground: String,
    val productContext: String,
    val targetAudience: String,
    val factConstraints: String,
    val riskConstraints: String,
    val exists: Boolean = true,
    // 原始 body 文本
    val rawBody: String
)
