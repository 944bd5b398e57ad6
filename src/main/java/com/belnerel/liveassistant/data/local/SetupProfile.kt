/*
 * Live-room setup with blank defaults except preset audience and assistant names.
 */
package com.belnerel.liveassistant.data.local

data class SetupProfile(
    val liveType: String = "",
    val roomName: String = "",
    val mainProductOrService: String = "",
    val audienceName: String = "家人们",
    val assistantName: String = "直播助理"
)
