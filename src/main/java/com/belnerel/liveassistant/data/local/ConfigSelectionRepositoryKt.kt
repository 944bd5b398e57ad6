@file:JvmName("ConfigSelectionRepositoryKt")

package com.belnerel.liveassistant.data.local

// A stopped device is rebound when it has no selection or its selection is no longer in the catalog.
fun shouldAutoBindCompletedConfig(
    deviceIsRunning: Boolean,
    selectedConfigId: String,
    activeConfigIds: Set<String>,
): Boolean = !deviceIsRunning && (selectedConfigId.isBlank() || selectedConfigId !in activeConfigIds)
