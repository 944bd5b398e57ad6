package com.belnerel.liveassistant

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Every id of the first commit's R.java must be the id that the resource table gives (pinned in public.xml). */
@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun handWrittenIdsMatchResourceTable() {
        val res = RuntimeEnvironment.getApplication().resources
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            val actual = res.getIdentifier(f.name, type.simpleName, BuildConfig.APPLICATION_ID)
            assertEquals("R.${type.simpleName}.${f.name}", actual, f.getInt(null))
        }
    }
}
