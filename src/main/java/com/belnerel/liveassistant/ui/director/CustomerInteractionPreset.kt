/*
 * Defines three interaction presets; their ordinals follow declaration order: restrained,
 * standard, active.
 */
package com.belnerel.liveassistant.ui.director

enum class CustomerInteractionPreset { RESTRAINED, STANDARD, ACTIVE }
