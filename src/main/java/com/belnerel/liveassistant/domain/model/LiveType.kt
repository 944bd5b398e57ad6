/*
 * Categories of live stream, with OTHER covering any kind not listed.
 */
package com.belnerel.liveassistant.domain.model

enum class LiveType {
    DOUYIN_SHOP_CART,
    DOUYIN_LEAD_FORM,
    GROUP_BUYING,
    KNOWLEDGE_PAYMENT,
    OTHER
}
