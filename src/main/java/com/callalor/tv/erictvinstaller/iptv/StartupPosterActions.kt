/*
 * Handles a poster click from the chooser. If the active profile counts as configured, it records
 * a pending TMDB open built from the active profile id and the clicked item's fields. Otherwise it
 * forwards the click to the gate callback.
 */
package com.callalor.tv.erictvinstaller.iptv

@Suppress("LongParameterList")
internal fun startupOpenPosterFromChooser(
    click: StartupPosterClick,
    activeUserProfileId: String,
    userProfiles: List<UserProfile>,
    playlists: List<XtreamPlaylist>,
    upcomingUnavailableMessage: String,
    onInfoDialogChange: (Pair<String, String>) -> Unit,
    onPendingTmdbOpenChange: (PendingTmdbOpen) -> Unit,
    onTmdbGateChange: (StartupPosterClick) -> Unit
) {
    if (startupIsProfileConfigured(activeUserProfileId, userProfiles, playlists)) {
        onPendingTmdbOpenChange(
            PendingTmdbOpen(
                activeUserProfileId,
                click.item.id,
                click.type,
                click.item.title,
                click.item.titleCandidates,
                click.item.posterUrl,
                click.item.overview,
                click.item.date,
                click.item.voteAverage,
                true
            )
        )
    } else {
        // For an unconfigured profile nothing is opened here, and the whole click goes to
        // onTmdbGateChange.
        onTmdbGateChange(click)
    }
}
