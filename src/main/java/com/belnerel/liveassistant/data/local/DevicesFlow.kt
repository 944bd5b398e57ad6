/*
 * Wraps a preferences flow as a flow of device config lists, routing every upstream emission
 * through a DevicesCollector.
 */
package com.belnerel.liveassistant.data.local

import androidx.datastore.preferences.core.Preferences
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DevicesFlow(
    private val flow: Flow<Preferences>,
    private val store: LiveDeviceStore,
) : Flow<List<LiveDeviceConfig>> {
    override suspend fun collect(collector: FlowCollector<List<LiveDeviceConfig>>) {
        // Each call to collect starts a separate collection of the underlying preferences flow.
        flow.collect(DevicesCollector(collector, store))
    }
}
