/*
 * Classifies a backend-reported version against the app's expected version and builds the matching
 * message. Both strings must be exactly three dot-separated numbers, otherwise the result is
 * MALFORMED. backendVersionMessage reuses the classifier, so actual!! runs only after actual has
 * proved non-blank.
 */
package com.belnerel.liveassistant.data.remote

fun backendVersionCompatibility(actual: String?, expected: String): BackendVersionCompatibility {
    val value = actual?.trim().orEmpty()
    if (value.isBlank()) return BackendVersionCompatibility.MISSING
    val actualVersion = parseVersion(value) ?: return BackendVersionCompatibility.MALFORMED
    val expectedVersion =
        parseVersion(expected) ?: return BackendVersionCompatibility.MALFORMED
    return when {
        actualVersion == expectedVersion -> BackendVersionCompatibility.COMPATIBLE
        // Any version above the expected one is NOT_EXACT, so only an exact match counts as
        // compatible.
        actualVersion < expectedVersion -> BackendVersionCompatibility.TOO_OLD
        else -> BackendVersionCompatibility.NOT_EXACT
    }
}

private fun parseVersion(value: String): SemanticVersion? {
    // Only actual is trimmed before this, so " 1.2.3" as expected, "v1.2.3" or "1.2" all yield
    // null.
    val match = Regex("^(\\d+)\\.(\\d+)\\.(\\d+)$").matchEntire(value) ?: return null
    return SemanticVersion(
        match.groupValues[1].toInt(),
        match.groupValues[2].toInt(),
        match.groupValues[3].toInt()
    )
}

fun backendVersionMessage(actual: String?, expected: String): String =
    when (backendVersionCompatibility(actual, expected)) {
        BackendVersionCompatibility.MISSING -> "后端已连接，但没有返回版本信息。"
        BackendVersionCompatibility.MALFORMED -> "后端已连接，但返回的版本格式无法识别。"
        BackendVersionCompatibility.TOO_OLD ->
            "后端版本 ${actual!!.trim()} 低于最低兼容版本 $expected。"
        BackendVersionCompatibility.NOT_EXACT ->
            "后端版本 ${actual!!.trim()} 与当前 APP 期望的 $expected 不一致。"
        BackendVersionCompatibility.COMPATIBLE ->
            "当前后端版本：${actual!!.trim()}；与当前 APP 兼容。"
    }
