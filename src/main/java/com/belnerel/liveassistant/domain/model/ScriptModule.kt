/*
 * Names the seven script modules a template can belong to.
 */
package com.belnerel.liveassistant.domain.model

enum class ScriptModule { DANMU_INTERACTION, COLD_SCENE, CLOSING, WELCOME, LIKE, FOLLOW, STATS }
