package com.callalor.tv.erictvinstaller.iptv

/**
 * Contenu du guide utilisateur : titre, blocs et URI de base des images.
 */
data class UserGuideContent(
    val title: String,
    val blocks: List<UserGuideBlock>,
    val imageBase: String,
)
