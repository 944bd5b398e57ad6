/*
 * Holds the inputs for a director-config generation request as immutable fields, with products
 * given as a nested list of BossBackendDirectorConfigProduct.
 */
package com.belnerel.liveassistant.data.remote.dto

/**
 * Every field is non-nullable, so a value must be supplied for each one at construction.
 */
data class BossBackendGenerateDirectorConfigRequest(
	val customerId: String,
	val configId: String,
	val configName: String,
	val roomName: String,
	val liveTypeText: String,
	val audienceName: String,
	val robotName: String,
	val forbiddenRules: String,
	val styleRequirement: String,
	val entryRuleText: String,
	val entryRuleExtra: String,
	val commonAfterSale: String,
	val commonShipping: String,
	val products: List<BossBackendDirectorConfigProduct>
)
