/*
 * Lists three discard options: drop the item, or requeue it at head or tail.
 */
package com.belnerel.liveassistant.domain.model

enum class UnifiedDiscard {
    DISCARD,
    REQUEUE_HEAD,
    REQUEUE_TAIL
}
