package com.callalor.tv.erictvinstaller.iptv

/**
 * Un bloc de contenu du guide utilisateur ; `type` indique son genre.
 */
data class UserGuideBlock(
    val type: String,
    val text: String = "",
    val lines: List<String> = emptyList(),
    val rows: List<Pair<String, String>> = emptyList(),
    val header: Pair<String, String>? = null,
    val imageSrc: String = "",
)
