/*
 * Reports why a trailer cannot play inline: a missing or non-direct URL gives PLAYBACK, and direct
 * media gets the probe's class, falling back to PLAYBACK.
 */
package com.callalor.tv.erictvinstaller.iptv

private suspend fun inlineUnavailable(trailerUrl: String?, onFailure: (TrailerCandidateFailure) -> Unit) {
    if (trailerUrl == null || trailerUrl.isDirectTrailerMedia() == false) {
        onFailure(TrailerCandidateFailure.PLAYBACK)
        return
    }
    val failure = DirectTrailerFailureProbe.classify(trailerUrl) ?: TrailerCandidateFailure.PLAYBACK
    onFailure(failure)
}
