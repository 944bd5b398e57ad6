/*
 * Normalizes MAC address text and checks a MAC for duplicates among devices.
 */
package com.belnerel.liveassistant.domain.model

/**
 * Accepts '-', whitespace or repeated ':' as separators and requires six two-digit hex groups. For
 * example, " aa-bb cc::dd-ee-ff " becomes "AA:BB:CC:DD:EE:FF". Otherwise it returns null.
 */
fun normalizeHardwareMacAddress(value: String): String? {
    val normalized = value.trim()
        .uppercase()
        .replace('-', ':')
        .replace(Regex("\\s+"), ":")
        .replace(Regex(":+"), ":")
    val parts = normalized.split(':')
    if (parts.size != 6) return null
    if (parts.any { part -> !part.matches(Regex("[0-9A-F]{2}")) }) return null
    return parts.joinToString(":")
}

fun isDuplicateHardwareMacAddress(
    candidate: String,
    devices: List<LiveDeviceConfig>,
    excludedDeviceId: String,
): Boolean {
    // Matching only trims and uppercases, so separators must already agree. A blank candidate is
    // never a duplicate.
    val normalizedCandidate = candidate.trim().uppercase()
    if (normalizedCandidate.isBlank()) return false

    return devices.any { device ->
        device.id != excludedDeviceId &&
            device.hardwareMacAddress.trim().uppercase() == normalizedCandidate
    }
}
