/*
 * Builds the account name shown on the page. It uses the trimmed room name first, then a masked
 * account id, else a fixed fallback label.
 */
package com.belnerel.liveassistant.ui.mine

fun resolveMineDisplayName(roomName: String, accountId: String): String {
    val cleanRoom = roomName.trim()
    if (cleanRoom.isNotBlank()) {
        return cleanRoom
    }
    val cleanAccount = accountId.trim()
    if (cleanAccount.isBlank()) {
        return "当前账号"
    }
    // Short all-digit ids are not shown at all, not even masked.
    val looksLikeRawNumber = cleanAccount.all { it.isDigit() }
    // All-digit ids under 8 chars fall back to the label. For example, "1234567" gives the label,
    // while "12345678" goes on to masking.
    return if (looksLikeRawNumber && cleanAccount.length < 8) {
        "当前账号"
    } else {
        maskMineAccount(cleanAccount)
    }
}

private fun maskMineAccount(account: String): String {
    // Ids of 7 or fewer chars are returned unmasked.
    if (account.length <= 7) {
        return account
    }
    // "13812345678" becomes "138****5678", while "abcdefgh" becomes "abcd***gh".
    return if (account.all { it.isDigit() } && account.length >= 10) {
        "${account.take(3)}****${account.takeLast(4)}"
    } else {
        "${account.take(4)}***${account.takeLast(2)}"
    }
}

/**
 * Unlike resolveMineDisplayName, short all-digit ids come back unmasked here, and only blank input
 * yields the label.
 */
fun maskMineAccountPublic(account: String): String =
    account.trim().takeIf { it.isNotBlank() }?.let(::maskMineAccount) ?: "当前账号"
