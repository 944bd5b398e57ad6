/*
 * Names the config operation kinds: copy, delete and speech pack regeneration.
 */
package com.belnerel.liveassistant.data.local

enum class ConfigOperationType {
    COPY,
    DELETE,
    REGENERATE_SPEECH_PACK,
}
