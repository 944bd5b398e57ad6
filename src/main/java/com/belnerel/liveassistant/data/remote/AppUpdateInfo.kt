/*
 * Holds update metadata; every field defaults to zero or an empty string.
 */
package com.belnerel.liveassistant.data.remote

data class AppUpdateInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val minVersionCode: Int = 0,
    val changelog: String = "",
    val apkUrl: String = "",
    val apkSha256: String = "",
    val apkSize: Long = 0,
)
