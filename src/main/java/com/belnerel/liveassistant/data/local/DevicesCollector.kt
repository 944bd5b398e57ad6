/*
 * Turns each preferences snapshot into a list of device configs by parsing the stored devices
 * JSON.
 */
package com.belnerel.liveassistant.data.local

import androidx.datastore.preferences.core.Preferences
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import kotlinx.coroutines.flow.FlowCollector

internal class DevicesCollector(
    private val collector: FlowCollector<List<LiveDeviceConfig>>,
    private val store: LiveDeviceStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing devices key is passed to the parser as empty text rather than null.
        collector.emit(store.parseDevices(value[LiveDeviceStore.Keys.DEVICES_JSON].orEmpty()))
    }
}
