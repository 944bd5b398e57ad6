/*
 * Sorts role versions from highest to lowest by passing second before first to compareValues, and
 * equal versions compare as zero.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.domain.model.DirectorRoleVersion

class RoleVersionDescendingComparator : Comparator<DirectorRoleVersion> {
    override fun compare(
        first: DirectorRoleVersion,
        second: DirectorRoleVersion
    ): Int = compareValues(second.version, first.version)
}
