/*
 * Four kinds of license key, declared as a plain enum without behaviour.
 */
package com.belnerel.liveassistant.domain.model

enum class LicenseKeyType {
    NORMAL,
    TRIAL,
    GIFT,
    TEMP
}
