/*
 * Keeps the setup wizard's current step and profile section in a preferences DataStore and exposes
 * each as a Flow that reads 1 until a value is saved. The save methods clamp values before writing
 * them.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class LiveSetupWizardStore(private val context: Context) {
    private val activeStepKey = intPreferencesKey("active_step")
    private val profileSectionKey = intPreferencesKey("profile_section")

    val activeStepFlow: Flow<Int> = context.liveSetupWizardDataStore.data.map { preferences ->
        preferences[activeStepKey] ?: 1
    }

    val profileSectionFlow: Flow<Int> = context.liveSetupWizardDataStore.data.map { preferences ->
        preferences[profileSectionKey] ?: 1
    }

    /**
     * Steps are clamped to 1..6, so 9 is stored as 6 and 0 as 1.
     */
    suspend fun saveActiveStep(step: Int) {
        context.liveSetupWizardDataStore.edit { preferences ->
            preferences[activeStepKey] = step.coerceIn(1, 6)
        }
    }

    /**
     * Sections are clamped to 1..3, so 5 is stored as 3.
     */
    suspend fun saveProfileSection(section: Int) {
        context.liveSetupWizardDataStore.edit { preferences ->
            preferences[profileSectionKey] = section.coerceIn(1, 3)
        }
    }

    /**
     * Both keys are written as 1 in one edit, so the two flows emit 1 after it.
     */
    suspend fun reset() {
        context.liveSetupWizardDataStore.edit { preferences ->
            preferences[activeStepKey] = 1
            preferences[profileSectionKey] = 1
        }
    }
}
