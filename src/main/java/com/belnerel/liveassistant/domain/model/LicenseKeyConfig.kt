package com.belnerel.liveassistant.domain.model

/** License key config */
data class LicenseKeyConfig(
    val id: String,
    val keyCode: String,
    val keyType: LicenseKeyType = LicenseKeyType.NORMAL,
    val dailyLimitMinutes: Int = 240,               // 0 = no access
    val validFrom: Long = 0,                         // timestamp, 0=immediate
    val validUntil: Long = 0,                        // timestamp, 0=permanent
    val frozen: Boolean = false,
    val activatedAt: Long = System.currentTimeMillis(),
    val remark: String = "",
) {
    /** Check if key is currently valid (not frozen, within validity period) */
    fun isValid(now: Long = System.currentTimeMillis()): Boolean {
        if (keyCode.isBlank()) return false
        if (frozen) return false
        // Zero disables either bound; both ends are inclusive, so now equal to validFrom or
        // validUntil still passes.
        if (validFrom > 0 && now < validFrom) return false
        if (validUntil > 0 && now > validUntil) return false
        // Negative limits also deny access.
        if (dailyLimitMinutes <= 0) return false // 0 = no access
        return true
    }

    /** Display label for the key type */
    val typeText: String
        get() = when (keyType) {
            LicenseKeyType.NORMAL -> "正式"
            LicenseKeyType.TRIAL -> "试用"
            LicenseKeyType.GIFT -> "赠送"
            LicenseKeyType.TEMP -> "临时"
        }
}
