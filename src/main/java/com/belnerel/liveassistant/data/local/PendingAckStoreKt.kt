/*
 * Declares the DataStore, delegated per Context, that PendingAckStore reads and writes.
 */
@file:JvmName("PendingAckStoreKt")

package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.pendingAckDataStore by preferencesDataStore(name = "pending_ack_store")
