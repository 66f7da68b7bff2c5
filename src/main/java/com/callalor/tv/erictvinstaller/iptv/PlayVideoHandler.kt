package com.callalor.tv.erictvinstaller.iptv

// Lecture de la vidéo d'un résultat de sports.
internal class PlayVideoHandler(
    private val onPlayVideo: (title: String, url: String, posterUrl: String?) -> Unit,
) : (SportsResultsMatch) -> Unit {
    override fun invoke(match: SportsResultsMatch) {
        // A blank title falls back to "home - away", e.g. "Lyon - Nice".
        val title = match.title.takeIf { it.isNotBlank() } ?: "${match.home.name} - ${match.away.name}"
        // posterUrl : image du résultat, null si elle est vide.
        onPlayVideo(title, match.videoUrl, match.imageUrl.takeIf { it.isNotBlank() })
    }
}
