/*
 * Declares the Preferences DataStore, named director_migration_audit_store, that the audit store
 * reads and writes.
 */
@file:JvmName("DirectorMigrationAuditStoreKt")

package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.directorMigrationAuditDataStore by preferencesDataStore(name = "director_migration_audit_store")
