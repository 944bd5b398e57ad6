package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * The name identifies the stored file, so changing it orphans existing templates.
 */
private val Context.customCustomerTemplateDataStore by preferencesDataStore(name = "custom_customer_templates")

/**
 * Each key here must match the one read in toCustomerProfileDraft. Renaming only one side silently
 * drops that field on the next load.
 */
private fun CustomerProfileDraft.toJsonObject(): JSONObject = JSONObject().apply {
    put("roomName", roomName)
    put("audienceName", audienceName)
    put("robotName", robotName)
    put("liveTypeText", liveTypeText)
    put("existingScriptReference", existingScriptReference)
    put("forbiddenRules", forbiddenRules)
    put("styleRequirement", styleRequirement)
    put("referenceRewriteMode", referenceRewriteMode)
    put("mainProductIndexText", mainProductIndexText)
    put("commonAfterSale", commonAfterSale)
    put("commonShipping", commonShipping)
    put("entryRuleExtra", entryRuleExtra)
    put("coldSceneCountText", coldSceneCountText)
    put("closingCountText", closingCountText)
    put("welcomeCountText", welcomeCountText)
    put("likeCountText", likeCountText)
    put("followCountText", followCountText)
    put("danmuRuleCountText", danmuRuleCountText)
    put(
        "products",
        JSONArray().apply {
            // Only the first 10 products are stored. Any extras are discarded on save.
            products.take(10).forEach { product ->
                put(product.toJsonObject())
            }
        }
    )
}

private fun ProductDraft.toJsonObject(): JSONObject = JSONObject().apply {
    put("name", name)
    put("linkNo", linkNo)
    put("price", price)
    put("spec", spec)
    put("sellingPoints", sellingPoints)
    put("targetUsers", targetUsers)
    put("afterSale", afterSale)
    put("shipping", shipping)
}

private fun JSONObject?.toCustomerProfileDraft(): CustomerProfileDraft {
    if (this == null) return CustomerProfileDraft()
    val productsArray = optJSONArray("products")
    // Caps at 10 to match the write side. An empty or missing array becomes one blank
    // ProductDraft, so a decoded profile always has at least one product.
    val products = buildList {
        if (productsArray != null) {
            for (index in 0 until productsArray.length()) {
                // Non-object entries become blank drafts instead of being skipped, so the
                // surviving products keep their original positions.
                add(productsArray.optJSONObject(index).toProductDraft())
            }
        }
    }.take(10).ifEmpty { listOf(ProductDraft()) }
    // Missing keys fall back to an empty string, except audienceName, robotName and liveTypeText,
    // which get their defaults.
    return CustomerProfileDraft(
        roomName = optString("roomName"),
        audienceName = optString("audienceName", "家人们"),
        robotName = optString("robotName", "小智"),
        liveTypeText = optString("liveTypeText", "小黄车"),
        existingScriptReference = optString("existingScriptReference"),
        forbiddenRules = optString("forbiddenRules"),
        styleRequirement = optString("styleRequirement"),
        referenceRewriteMode = optString("referenceRewriteMode"),
        mainProductIndexText = optString("mainProductIndexText"),
        commonAfterSale = optString("commonAfterSale"),
        commonShipping = optString("commonShipping"),
        entryRuleExtra = optString("entryRuleExtra"),
        coldSceneCountText = optString("coldSceneCountText"),
        closingCountText = optString("closingCountText"),
        welcomeCountText = optString("welcomeCountText"),
        likeCountText = optString("likeCountText"),
        followCountText = optString("followCountText"),
        danmuRuleCountText = optString("danmuRuleCountText"),
        products = products
    )
}

private fun JSONObject?.toProductDraft(): ProductDraft {
    if (this == null) return ProductDraft()
    return ProductDraft(
        name = optString("name"),
        linkNo = optString("linkNo"),
        price = optString("price"),
        spec = optString("spec"),
        sellingPoints = optString("sellingPoints"),
        targetUsers = optString("targetUsers"),
        afterSale = optString("afterSale"),
        shipping = optString("shipping")
    )
}
