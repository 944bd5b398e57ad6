/*
 * Holds a bind password in process memory, visible across threads, until cleared.
 */
package com.belnerel.liveassistant.data.local

object DeviceBindPasswordHolder {
    @Volatile
    var password: String = ""

    fun clear() {
        password = ""
    }
}
