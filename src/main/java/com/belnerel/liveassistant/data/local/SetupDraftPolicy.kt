/*
 * Checks draft identity rules and resets product IDs. requireValid throws IllegalArgumentException
 * when draftId is not a hyphenated UUID or when mode and targetConfigId disagree.
 * regenerateProductIds gives each product a new random UUID.
 */
package com.belnerel.liveassistant.data.local

import java.util.UUID

object SetupDraftPolicy {
    private val uuid = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )

    fun requireValid(draft: SetupDraft) {
        require(uuid.matches(draft.draftId)) { "draftId must be UUID" }
        when (draft.mode) {
            SetupDraftMode.NEW -> require(draft.targetConfigId == null) {
                "NEW draft cannot target a config"
            }
            // A null, blank or non-UUID target fails here. The regex alone already rejects blank
            // strings.
            SetupDraftMode.EDIT -> require(
                draft.targetConfigId?.let { it.isNotBlank() && uuid.matches(it) } == true,
            ) {
                "EDIT draft requires UUID targetConfigId"
            }
        }
    }

    fun regenerateProductIds(products: List<SetupProduct>): List<SetupProduct> =
        products.map { product -> product.copy(productId = UUID.randomUUID().toString()) }
}
