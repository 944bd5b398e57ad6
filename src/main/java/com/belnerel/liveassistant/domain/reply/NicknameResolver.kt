/*
 * Decides whether a viewer's raw nickname may be spoken, and separately turns a nickname into a
 * friendlier form of address. resolve trims the input and runs a fixed sequence of checks. It
 * returns the first failing reason code with a null nickname, or the trimmed text with REASON_OK.
 * The keyword-based safety check is delegated to SpokenTextSafetyGuard. resolve and beautify share
 * the numeric and masked tests.
 */
package com.belnerel.liveassistant.domain.reply

object NicknameResolver {
    const val REASON_OK = "OK"
    const val REASON_EMPTY = "EMPTY"
    const val REASON_IGNORED_NUMERIC = "IGNORED_NUMERIC"
    const val REASON_IGNORED_MASKED = "IGNORED_MASKED"
    const val REASON_UNSAFE = "UNSAFE_NICKNAME"

    data class Resolution(
        val usableNickname: String?,
        val reason: String
    )

    fun resolve(
        raw: String?,
        ignoreNumericNickname: Boolean,
        ignoreMaskedNickname: Boolean,
        ignoredNicknameKeywords: List<String> = emptyList()
    ): Resolution {
        /**
         * A null raw value becomes an empty string and so yields REASON_EMPTY. Later checks see
         * the trimmed text, and a nickname that passes is returned trimmed.
         */
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) {
            return Resolution(null, REASON_EMPTY)
        }
        /**
         * Check order decides the reason. A nickname that is both numeric-like and masked reports
         * IGNORED_NUMERIC when both flags are on.
         */
        if (ignoreNumericNickname && isNumericLike(text)) {
            return Resolution(null, REASON_IGNORED_NUMERIC)
        }
        if (ignoreMaskedNickname && isMasked(text)) {
            return Resolution(null, REASON_IGNORED_MASKED)
        }
        val nicknameCheck = SpokenTextSafetyGuard.inspectNickname(
            text,
            ignoredNicknameKeywords
        )
        if (!nicknameCheck.safe) {
            return Resolution(null, REASON_UNSAFE)
        }
        return Resolution(text, REASON_OK)
    }

    fun isPureNumeric(nickname: String): Boolean {
        val text = nickname.trim()
        if (text.isEmpty()) return false
        // Only ASCII digits count, so full-width digits make this false.
        return text.all { it in '0'..'9' }
    }

    // A nickname with at least 5 ASCII digits in one contiguous run and at most 4 other characters.
    fun isNumericLike(nickname: String): Boolean {
        val text = nickname.trim()
        if (text.isEmpty()) return false
        if (isPureNumeric(text)) return true
        val digitCount = text.count { it in '0'..'9' }
        if (digitCount < 5) return false
        val nonDigitCount = text.length - digitCount
        if (nonDigitCount > 4) return false
        val firstDigit = text.indexOfFirst { it in '0'..'9' }
        if (firstDigit < 0) return false
        val lastDigit = text.indexOfLast { it in '0'..'9' }
        // Example: "ab12345" has 5 digits and 2 other characters, with the digits contiguous, so
        // it is true. "1234a56" has a letter inside the digit span, so it is false.
        return text.substring(firstDigit, lastDigit + 1).all { it in '0'..'9' }
    }

    fun isMasked(nickname: String): Boolean {
        val text = nickname.trim()
        // Both the ASCII asterisk and the full-width asterisk count as masking.
        return text.any { it == '*' || it == '＊' }
    }

    /**
     * Masking is tested first. "*李明" gives "李总" from the first CJK ideograph, and "**" gives the
     * fallback. Pure digits also give the fallback. A numeric-like name keeps its prefix and the
     * first three characters from its first digit, so "ab12345" gives "ab123". Any other name
     * comes back trimmed.
     */
    fun beautify(nickname: String, fallback: String = "宝子"): String {
        val text = nickname.trim()
        if (text.isEmpty()) return fallback

        if (isMasked(text)) {
            val chineseSurname = text.firstOrNull { it in '\u4E00'..'\u9FFF' }
            if (chineseSurname != null) {
                return "${chineseSurname}总"
            }
            return fallback
        }
        if (isPureNumeric(text)) {
            return fallback
        }
        if (isNumericLike(text)) {
            val start = text.indexOfFirst { it in '0'..'9' }
            val prefix = text.substring(0, start)
            val suffix = text.substring(start).take(3)
            return "$prefix$suffix"
        }
        return text
    }
}
