/*
 * Sorts role versions from highest version number to lowest by passing b before a to
 * compareValues.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.domain.model.DirectorRoleVersion

import kotlin.comparisons.compareValues

class DirectorVersionDescendingComparator : Comparator<DirectorRoleVersion> {
    override fun compare(a: DirectorRoleVersion, b: DirectorRoleVersion): Int = compareValues(b.version, a.version)
}
