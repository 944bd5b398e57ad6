/*
 * Fields of one director config request: draft and requested ids, names, voice speed, volume and
 * pitch, room, Douyin link flag, profile map and module lists; only selectedDeviceId may be
 * omitted.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossFormalDirectorConfigRequest(
    val clientDraftId: String,
    val requestedConfigId: String,
    val customerName: String,
    val configName: String,
    val voiceId: String,
    val speed: Double,
    val volume: Double,
    val pitch: Double,
    val roomId: String,
    val douyinConnected: Boolean,
    val selectedDeviceId: Int? = null,
    val profile: Map<String, String>,
    val modules: Map<String, List<String>>
)
