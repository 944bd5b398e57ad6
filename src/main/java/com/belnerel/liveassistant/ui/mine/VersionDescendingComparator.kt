/*
 * Orders revisions by version, descending, by swapping the compareValues operands: version 5 sorts
 * before 3.
 */
package com.belnerel.liveassistant.ui.mine

import com.belnerel.liveassistant.domain.model.KnowledgeBaseRevision

class VersionDescendingComparator : Comparator<KnowledgeBaseRevision> {
    override fun compare(a: KnowledgeBaseRevision, b: KnowledgeBaseRevision) = compareValues(b.version, a.version)
}
