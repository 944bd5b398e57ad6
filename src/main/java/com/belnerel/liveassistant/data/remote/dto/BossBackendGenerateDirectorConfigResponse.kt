/*
 * Holds a director-config generation result as immutable String fields, with the generated config
 * kept as text in rawConfigJson.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendGenerateDirectorConfigResponse(
	val accountId: String,
	val customerId: String,
	val configId: String,
	val configName: String,
	val rawConfigJson: String,
	val generationStatus: String,
	val createdAt: String,
	val updatedAt: String,
	val rawBody: String
)
