package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.widget.Toast
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings

private suspend fun saveBasicSettings(
    settingsStore: DirectorBasicSettingsStore,
    settings: DirectorBasicSettings,
    context: Context,
) {
    // The toast shows only if saveSettings returns without throwing.
    settingsStore.saveSettings(settings)
    Toast.makeText(context, "屏蔽与忽略规则已保存", Toast.LENGTH_SHORT).show()
}
