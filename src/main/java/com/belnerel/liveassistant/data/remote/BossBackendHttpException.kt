/*
 * An IllegalStateException that also carries an HTTP status code and a code string, which defaults
 * to empty.
 */
package com.belnerel.liveassistant.data.remote

class BossBackendHttpException(
    val statusCode: Int,
    val code: String = "",
    message: String
) : IllegalStateException(message)
