package com.belnerel.liveassistant.ui.mine

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig

/**
 * Replaces every module whose moduleKey matches and keeps list order. Any failure from the store
 * is rethrown to the caller.
 */
private suspend fun saveConfirmedModules(context: Context, configId: String, modules: MutableState<List<DirectorTtsModuleConfig>>, updated: DirectorTtsModuleConfig) { kotlin.runCatching { DirectorTtsModuleStore(context.applicationContext).saveModules(configId, modules.value.map { if (it.moduleKey == updated.moduleKey) updated else it }) }.getOrThrow() }
