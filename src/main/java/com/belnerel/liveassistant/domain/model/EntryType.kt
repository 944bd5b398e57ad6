/*
 * Lists entry kinds, with OTHER covering any kind not named here.
 */
package com.belnerel.liveassistant.domain.model

enum class EntryType {
    SHOP_CART,
    LEAD_FORM,
    GROUP_COUPON,
    OTHER
}
