package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import androidx.datastore.preferences.preferencesDataStore

/**
 * Keeps customer profile templates as one JSON array string in a Preferences DataStore, and every
 * mutating method below goes through updateTemplates so each change is one read-modify-write of
 * that whole string.
 */
class CustomCustomerTemplateStore(
    private val context: Context
) {
    /**
     * Emits again on every store change; storage keeps insertion order, so sorting happens here by
     * newest updatedAt first. Renaming or overwriting a template sets a fresh timestamp, so it
     * moves to the head of the list.
     */
    val templatesFlow: Flow<List<CustomCustomerTemplate>> = context.customCustomerTemplateDataStore.data.map { preferences ->
        parseTemplates(preferences[Keys.TEMPLATES_JSON].orEmpty())
            .sortedByDescending { it.updatedAt }
    }

    /**
     * The id is a random UUID and the name is trimmed before saving; the returned object is the
     * same one appended to the stored list.
     */
    suspend fun createTemplate(name: String, draft: CustomerProfileDraft): CustomCustomerTemplate {
        val template = CustomCustomerTemplate(
            id = UUID.randomUUID().toString(),
            name = name.trim(),
            updatedAt = System.currentTimeMillis(),
            draft = draft
        )
        updateTemplates { templates ->
            templates.add(template)
        }
        return template
    }

    suspend fun renameTemplate(templateId: String, name: String) {
        // An unknown id leaves the list unchanged, but updateTemplates still writes the list back.
        updateTemplates { templates ->
            val index = templates.indexOfFirst { it.id == templateId }
            if (index >= 0) {
                templates[index] = templates[index].copy(
                    name = name.trim(),
                    updatedAt = System.currentTimeMillis()
                )
            }
        }
    }

    /**
     * Returns null when no template has templateId. Otherwise the copy gets a new id, a fixed
     * suffix on the source name and the same draft.
     */
    suspend fun duplicateTemplate(templateId: String): CustomCustomerTemplate? {
        var duplicated: CustomCustomerTemplate? = null
        // duplicated is set inside the edit lambda and read after edit returns, so the caller gets
        // the value that was actually written.
        updateTemplates { templates ->
            val source = templates.firstOrNull { it.id == templateId } ?: return@updateTemplates
            duplicated = source.copy(
                id = UUID.randomUUID().toString(),
                name = "${source.name} 副本",
                updatedAt = System.currentTimeMillis()
            )
            templates.add(duplicated!!)
        }
        // Still null if the early return@updateTemplates ran.
        return duplicated
    }

    suspend fun deleteTemplate(templateId: String) {
        updateTemplates { templates ->
            templates.removeAll { it.id == templateId }
        }
    }

    /**
     * Removing the key makes templatesFlow read an empty string, which parseTemplates turns into
     * an empty list.
     */
    suspend fun clearAll() {
        context.customCustomerTemplateDataStore.edit { preferences ->
            preferences.remove(Keys.TEMPLATES_JSON)
        }
    }

    /**
     * Replaces only the draft and timestamp and keeps the id and name. A missing id is ignored.
     */
    suspend fun overwriteTemplate(templateId: String, draft: CustomerProfileDraft) {
        updateTemplates { templates ->
            val index = templates.indexOfFirst { it.id == templateId }
            if (index >= 0) {
                templates[index] = templates[index].copy(
                    draft = draft,
                    updatedAt = System.currentTimeMillis()
                )
            }
        }
    }

    // Reads the stored list, lets the caller modify it and writes it back in one edit.
    private suspend fun updateTemplates(
        transform: (MutableList<CustomCustomerTemplate>) -> Unit
    ) {
        // DataStore runs edit blocks one after another, so two concurrent calls each see the
        // other's result and no change is lost. Only entries that parseTemplates kept are written
        // back, so each edit drops any stored entry it skipped.
        context.customCustomerTemplateDataStore.edit { preferences ->
            val currentTemplates = parseTemplates(preferences[Keys.TEMPLATES_JSON].orEmpty()).toMutableList()
            transform(currentTemplates)
            preferences[Keys.TEMPLATES_JSON] = serializeTemplates(currentTemplates)
        }
    }

    // Entries without an id or name are skipped; malformed JSON yields an empty list.
    private fun parseTemplates(rawJson: String): List<CustomCustomerTemplate> {
        // Also covers an absent key, because callers pass orEmpty().
        if (rawJson.isBlank()) return emptyList()
        return try {
            val array = JSONArray(rawJson)
            buildList {
                for (index in 0 until array.length()) {
                    // Array slots that are not JSON objects are skipped rather than failing the
                    // whole list.
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id").trim()
                    val name = item.optString("name").trim()
                    if (id.isBlank() || name.isBlank()) continue
                    // A missing updatedAt reads as 0, so such entries sort last in templatesFlow.
                    // A missing draft becomes a default CustomerProfileDraft.
                    add(
                        CustomCustomerTemplate(
                            id = id,
                            name = name,
                            updatedAt = item.optLong("updatedAt"),
                            draft = item.optJSONObject("draft").toCustomerProfileDraft()
                        )
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Writes the same keys that parseTemplates reads, so a list survives a save and load
     * unchanged, apart from the product cap applied in the draft conversion.
     */
    private fun serializeTemplates(templates: List<CustomCustomerTemplate>): String {
        val array = JSONArray()
        templates.forEach { template ->
            array.put(
                JSONObject().apply {
                    put("id", template.id)
                    put("name", template.name)
                    put("updatedAt", template.updatedAt)
                    put("draft", template.draft.toJsonObject())
                }
            )
        }
        return array.toString()
    }

    private object Keys {
        /**
         * All templates share this single key, so every save rewrites the full JSON array.
         */
        val TEMPLATES_JSON = stringPreferencesKey("templates_json")
    }
}

/**
 * The delegate is declared at top level, so every store instance in the process shares one
 * DataStore for this file name.
 */
private val Context.customCustomerTemplateDataStore by preferencesDataStore(name = "custom_customer_templates")

/**
 * The key names here must match the optString keys in toCustomerProfileDraft, or a field reads
 * back as empty or its fallback.
 */
private fun CustomerProfileDraft.toJsonObject(): JSONObject = JSONObject().apply {
    put("roomName", roomName)
    put("mainProductOrService", mainProductOrService)
    put("audienceName", audienceName)
    put("robotName", robotName)
    put("liveTypeText", liveTypeText)
    put("existingScriptReference", existingScriptReference)
    put("liveAccountName", liveAccountName)
    put("liveRoomId", liveRoomId)
    put("liveRoomLink", liveRoomLink)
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
            // Only the first 10 products are saved. For example, a draft with 12 products is
            // stored with 10.
            products.take(10).forEach { product ->
                put(product.toJsonObject())
            }
        }
    )
}

/**
 * Field names must match toProductDraft below.
 */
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

/**
 * A null object, such as a template saved without a draft, yields a default CustomerProfileDraft.
 */
private fun JSONObject?.toCustomerProfileDraft(): CustomerProfileDraft {
    if (this == null) return CustomerProfileDraft()
    val productsArray = optJSONArray("products")
    // The result is capped at 10 again on load. If the array is empty or absent, it becomes a list
    // with one blank ProductDraft, so a loaded draft always has at least one product.
    val products = buildList {
        if (productsArray != null) {
            for (index in 0 until productsArray.length()) {
                // A null or non-object array slot becomes an empty ProductDraft rather than being
                // skipped, so slot positions are kept.
                add(productsArray.optJSONObject(index).toProductDraft())
            }
        }
    }.take(10).ifEmpty { listOf(ProductDraft()) }
    // Three fields take fixed fallback text when their key is absent; all others fall back to an
    // empty string.
    return CustomerProfileDraft(
        roomName = optString("roomName"),
        mainProductOrService = optString("mainProductOrService"),
        audienceName = optString("audienceName", "家人们"),
        robotName = optString("robotName", "小智"),
        liveTypeText = optString("liveTypeText", "小黄车"),
        existingScriptReference = optString("existingScriptReference"),
        liveAccountName = optString("liveAccountName"),
        liveRoomId = optString("liveRoomId"),
        liveRoomLink = optString("liveRoomLink"),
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

/**
 * Each absent key reads as an empty string.
 */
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
