/*
 * Exit kind plus a nullable stream id; the origin texts default to home-page wording.
 */
package com.callalor.tv.erictvinstaller.iptv

data class HomePlaybackExitChoice(
    val kind: HomePlaybackExitKind,
    val streamId: Int?,
    val originTitle: String = "Accueil",
    val originSubtitle: String = "Revenir a la page d'accueil."
)
