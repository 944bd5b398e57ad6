/*
 * Lists three lifecycle states, each carrying a Chinese display label in text.
 */
package com.belnerel.liveassistant.domain.model

enum class KnowledgeBaseLifecycle(val text: String) {
    DRAFT("草稿"),
    PUBLISHED("已发布"),
    ARCHIVED("已归档")
}
