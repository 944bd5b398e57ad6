/*
 * Holds one realtime message with its id, epoch-millis time and text.
 */
package com.belnerel.liveassistant.data.local

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class DeviceRealtimeMessage(
    val id: Long,
    val timeMillis: Long,
    val text: String,
) {
    /**
     * Formats on every access in the default locale as a 24-hour clock, such as 13:05:09.
     */
    val timeText: String
        get() = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timeMillis))
}
