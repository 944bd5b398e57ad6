/*
 * Fetches an ad from AppAdStub through AppAdClient. The enabled flag and title come through, while
 * the relative image path, served over plain http, ends up as an empty imageUrl.
 */
package com.belnerel.liveassistant.data.remote

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.AppAdStub

class AppAdClientTest {
    @Test
    fun adIsReadAndItsPlainHttpImageDropped() = runBlocking {
        AppAdStub().use { stub ->
            stub.ad = JSONObject().put("enabled", true).put("type", "image").put("imageUrl", "/ad/banner.png")
                .put("title", "新品普洱上架").put("actionValue", "linjitea")
            // fetch returns a Result, and getOrThrow fails the test on any error.
            val ad = AppAdClient(stub.baseUrl).fetch().getOrThrow()
            assertTrue(ad.enabled)
            assertEquals("新品普洱上架", ad.title)
            // Only an https image of the same origin is shown; the stand-in serves plain http.
            assertEquals("", ad.imageUrl)
        }
    }
}
