package com.callalor.tv.erictvinstaller.iptv

/** Titre replay nettoyé et métadonnées associées. */
data class ReplayTitleMeta(
    val cleanedTitle: String,
    val normalizedTitle: String,
    val year: String? = null,
    val hintMovie: Boolean = false,
    val hintTv: Boolean = false,
)
