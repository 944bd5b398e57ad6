/*
 * Pairs a module type string with its package id string.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossFormalPackageId(
    val moduleType: String,
    val packageId: String
)
