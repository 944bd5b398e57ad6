/*
 * Persists a CustomerProfileDraft in a Preferences DataStore as flat string keys: one key per
 * scalar field and eight keys per product across ten numbered slots. draftFlow reads the stored
 * map and rebuilds a draft, using defaults for absent keys. saveDraft writes every field in one
 * edit transaction, and clearDraft empties the store. Because draftFlow observes the same
 * DataStore, each completed save or clear makes it emit a freshly built draft.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared once at top level so every store shares one DataStore instance for the
 * "customer_profile_draft" file, as DataStore allows only one active instance per file.
 */
internal val Context.customerProfileDraftDataStore by preferencesDataStore(name = "customer_profile_draft")

class CustomerProfileDraftStore(
    private val context: Context,
) {
    // Emits a new draft whenever the stored preferences change. The ?: fallbacks repeat the
    // CustomerProfileDraft defaults and apply only when a key is absent; a saved empty string
    // stays empty, so an audienceName saved as "" reads back as "" rather than "家人们". Products
    // always come back as exactly ten slots read from keys numbered 1 to 10, whatever count was
    // saved.
    val draftFlow: Flow<CustomerProfileDraft> =
        context.customerProfileDraftDataStore.data.map { prefs ->
            CustomerProfileDraft(
                roomName = prefs[Keys.ROOM_NAME].orEmpty(),
                mainProductOrService = prefs[Keys.MAIN_PRODUCT_OR_SERVICE].orEmpty(),
                audienceName = prefs[Keys.AUDIENCE_NAME] ?: "家人们",
                robotName = prefs[Keys.ROBOT_NAME] ?: "直播助理",
                liveTypeText = prefs[Keys.LIVE_TYPE_TEXT].orEmpty(),
                existingScriptReference = prefs[Keys.EXISTING_SCRIPT_REFERENCE].orEmpty(),
                liveAccountName = prefs[Keys.LIVE_ACCOUNT_NAME].orEmpty(),
                liveRoomId = prefs[Keys.LIVE_ROOM_ID].orEmpty(),
                liveRoomLink = prefs[Keys.LIVE_ROOM_LINK].orEmpty(),
                forbiddenRules = prefs[Keys.FORBIDDEN_RULES].orEmpty(),
                styleRequirement = prefs[Keys.STYLE_REQUIREMENT]
                    ?: "自然、清楚、接地气，像真实主播口播，短句优先，不要太官方。",
                referenceRewriteMode = prefs[Keys.REFERENCE_REWRITE_MODE] ?: "强力洗稿",
                mainProductIndexText = prefs[Keys.MAIN_PRODUCT_INDEX_TEXT] ?: "1",
                commonAfterSale = prefs[Keys.COMMON_AFTER_SALE].orEmpty(),
                commonShipping = prefs[Keys.COMMON_SHIPPING].orEmpty(),
                entryRuleExtra = prefs[Keys.ENTRY_RULE_EXTRA].orEmpty(),
                coldSceneCountText = prefs[Keys.COLD_SCENE_COUNT_TEXT] ?: "50",
                closingCountText = prefs[Keys.CLOSING_COUNT_TEXT] ?: "15",
                welcomeCountText = prefs[Keys.WELCOME_COUNT_TEXT] ?: "24",
                likeCountText = prefs[Keys.LIKE_COUNT_TEXT] ?: "16",
                followCountText = prefs[Keys.FOLLOW_COUNT_TEXT] ?: "16",
                danmuRuleCountText = prefs[Keys.DANMU_RULE_COUNT_TEXT] ?: "12",
                products = (1..10).map { index ->
                    ProductDraft(
                        name = prefs[Keys.productName(index)].orEmpty(),
                        linkNo = prefs[Keys.productLinkNo(index)].orEmpty(),
                        price = prefs[Keys.productPrice(index)].orEmpty(),
                        spec = prefs[Keys.productSpec(index)].orEmpty(),
                        sellingPoints = prefs[Keys.productSellingPoints(index)].orEmpty(),
                        targetUsers = prefs[Keys.productTargetUsers(index)].orEmpty(),
                        afterSale = prefs[Keys.productAfterSale(index)].orEmpty(),
                        shipping = prefs[Keys.productShipping(index)].orEmpty(),
                    )
                },
            )
        }

    // Writes every field inside one edit transaction, so draftFlow never observes a partly written
    // draft. Products are normalized to exactly ten: three drafts become those three plus seven
    // empty ones, and twelve drafts are cut to the first ten, so slot keys beyond 10 are never
    // written.
    suspend fun saveDraft(draft: CustomerProfileDraft) {
        context.customerProfileDraftDataStore.edit { prefs ->
            prefs[Keys.ROOM_NAME] = draft.roomName
            prefs[Keys.MAIN_PRODUCT_OR_SERVICE] = draft.mainProductOrService
            prefs[Keys.AUDIENCE_NAME] = draft.audienceName
            prefs[Keys.ROBOT_NAME] = draft.robotName
            prefs[Keys.LIVE_TYPE_TEXT] = draft.liveTypeText
            prefs[Keys.EXISTING_SCRIPT_REFERENCE] = draft.existingScriptReference
            prefs[Keys.LIVE_ACCOUNT_NAME] = draft.liveAccountName
            prefs[Keys.LIVE_ROOM_ID] = draft.liveRoomId
            prefs[Keys.LIVE_ROOM_LINK] = draft.liveRoomLink
            prefs[Keys.FORBIDDEN_RULES] = draft.forbiddenRules
            prefs[Keys.STYLE_REQUIREMENT] = draft.styleRequirement
            prefs[Keys.REFERENCE_REWRITE_MODE] = draft.referenceRewriteMode
            prefs[Keys.MAIN_PRODUCT_INDEX_TEXT] = draft.mainProductIndexText
            prefs[Keys.COMMON_AFTER_SALE] = draft.commonAfterSale
            prefs[Keys.COMMON_SHIPPING] = draft.commonShipping
            prefs[Keys.ENTRY_RULE_EXTRA] = draft.entryRuleExtra
            // Count fields are stored as given, so text such as "abc" is saved and returned
            // unchanged; any parsing happens outside this store.
            prefs[Keys.COLD_SCENE_COUNT_TEXT] = draft.coldSceneCountText
            prefs[Keys.CLOSING_COUNT_TEXT] = draft.closingCountText
            prefs[Keys.WELCOME_COUNT_TEXT] = draft.welcomeCountText
            prefs[Keys.LIKE_COUNT_TEXT] = draft.likeCountText
            prefs[Keys.FOLLOW_COUNT_TEXT] = draft.followCountText
            prefs[Keys.DANMU_RULE_COUNT_TEXT] = draft.danmuRuleCountText

            // Always write all ten product slots, padding with empty products so stale entries are overwritten.
            val normalizedProducts = (draft.products.take(10) + List((10 - draft.products.size).coerceAtLeast(0)) { ProductDraft() }).take(10)
            // productIndex is 0-based; adding 1 yields keys product1_… through product10_…, the
            // same range draftFlow reads.
            normalizedProducts.forEachIndexed { productIndex, product ->
                val index = productIndex + 1
                prefs[Keys.productName(index)] = product.name
                prefs[Keys.productLinkNo(index)] = product.linkNo
                prefs[Keys.productPrice(index)] = product.price
                prefs[Keys.productSpec(index)] = product.spec
                prefs[Keys.productSellingPoints(index)] = product.sellingPoints
                prefs[Keys.productTargetUsers(index)] = product.targetUsers
                prefs[Keys.productAfterSale(index)] = product.afterSale
                prefs[Keys.productShipping(index)] = product.shipping
            }
        }
    }

    // Removes every key in this DataStore file. The next draftFlow emission is built entirely from
    // its fallbacks, for example audienceName "家人们", mainProductIndexText "1" and ten empty
    // products.
    suspend fun clearDraft() {
        context.customerProfileDraftDataStore.edit { prefs ->
            prefs.clear()
        }
    }

    // These strings are the stored identifiers. Changing one makes previously saved data for that
    // field read as absent, so it falls back to its default.
    private object Keys {
        val ROOM_NAME = stringPreferencesKey("room_name")
        val MAIN_PRODUCT_OR_SERVICE = stringPreferencesKey("main_product_or_service")
        val AUDIENCE_NAME = stringPreferencesKey("audience_name")
        val ROBOT_NAME = stringPreferencesKey("robot_name")
        val LIVE_TYPE_TEXT = stringPreferencesKey("live_type_text")
        val EXISTING_SCRIPT_REFERENCE = stringPreferencesKey("existing_script_reference")
        val LIVE_ACCOUNT_NAME = stringPreferencesKey("live_account_name")
        val LIVE_ROOM_ID = stringPreferencesKey("live_room_id")
        val LIVE_ROOM_LINK = stringPreferencesKey("live_room_link")
        val FORBIDDEN_RULES = stringPreferencesKey("forbidden_rules")
        val STYLE_REQUIREMENT = stringPreferencesKey("style_requirement")
        val REFERENCE_REWRITE_MODE = stringPreferencesKey("reference_rewrite_mode")
        val MAIN_PRODUCT_INDEX_TEXT = stringPreferencesKey("main_product_index_text")
        val COMMON_AFTER_SALE = stringPreferencesKey("common_after_sale")
        val COMMON_SHIPPING = stringPreferencesKey("common_shipping")
        val ENTRY_RULE_EXTRA = stringPreferencesKey("entry_rule_extra")
        val COLD_SCENE_COUNT_TEXT = stringPreferencesKey("cold_scene_count_text")
        val CLOSING_COUNT_TEXT = stringPreferencesKey("closing_count_text")
        val WELCOME_COUNT_TEXT = stringPreferencesKey("welcome_count_text")
        val LIKE_COUNT_TEXT = stringPreferencesKey("like_count_text")
        val FOLLOW_COUNT_TEXT = stringPreferencesKey("follow_count_text")
        val DANMU_RULE_COUNT_TEXT = stringPreferencesKey("danmu_rule_count_text")

        /**
         * Per-slot keys built from a 1-based index; for example, index 3 gives "product3_name". A
         * new key object is created on each call, which still matches the stored entry because
         * preference keys compare by name.
         */
        fun productName(index: Int) = stringPreferencesKey("product${index}_name")
        fun productLinkNo(index: Int) = stringPreferencesKey("product${index}_link_no")
        fun productPrice(index: Int) = stringPreferencesKey("product${index}_price")
        fun productSpec(index: Int) = stringPreferencesKey("product${index}_spec")
        fun productSellingPoints(index: Int) = stringPreferencesKey("product${index}_selling_points")
        fun productTargetUsers(index: Int) = stringPreferencesKey("product${index}_target_users")
        fun productAfterSale(index: Int) = stringPreferencesKey("product${index}_after_sale")
        fun productShipping(index: Int) = stringPreferencesKey("product${index}_shipping")
    }
}
