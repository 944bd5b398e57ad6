package com.belnerel.liveassistant.domain.parser

/**
 * Holds what DirectorConfigParser.parse extracts: a config name, the flattened role text and a
 * list of non-blank strings for each template or rule group, with every field empty by default.
 */
data class ParsedDirectorConfig(
    val configName: String = "",
    val roleDescription: String = "",
    val baseInit: List<String> = emptyList(),
    val danmuRules: List<String> = emptyList(),
    val coldSceneTexts: List<String> = emptyList(),
    val closingTexts: List<String> = emptyList(),
    val welcomeTemplates: List<String> = emptyList(),
    val likeTemplates: List<String> = emptyList(),
    val followTemplates: List<String> = emptyList(),
    val statsTemplates: List<String> = emptyList()
)
