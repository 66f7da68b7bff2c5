/*
 * Shows one profile tile in a lazy row and, when clicked, runs the profile step of opening a title
 * from a startup poster click. A click first clears the TMDB gate. It then selects the profile and
 * calls proceedAfterUnlock. This happens at once, or only from the unlock callback when the
 * profile has a PIN hash. proceedAfterUnlock may select a playlist, then sends the user to
 * subscription setup, to a box subscription pick, or stores a PendingTmdbOpen built from the
 * gate's item.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.GatedProfileItem(
    items: List<UserProfile>,
    index: Int,
    isProfileConfigured: (String) -> Boolean,
    defaultFocusId: String?,
    focus: FocusRequester,
    rowState: LazyListState,
    scope: CoroutineScope,
    activeUserProfileId: String?,
    gate: StartupPosterClick,
    onSelectProfile: (String) -> Unit,
    needsBoxSubscriptionChoice: (String) -> Boolean,
    bestPlaylistIdFor: (String) -> String?,
    onSelectPlaylist: (String, Boolean) -> Unit,
    onRequireSubscriptionConfig: () -> Unit,
    onRequireBoxSubscriptionPick: () -> Unit,
    onSetPendingTmdbOpen: (PendingTmdbOpen) -> Unit,
    onClearTmdbGate: () -> Unit,
    onRequestPinUnlock: (hash: String, onUnlocked: () -> Unit) -> Unit,
) {
    // Throws if index is outside items, so the caller must pass an index taken from this same
    // list.
    val profile = items[index]
    // Read during composition and captured by the click lambda, so a click acts on the configured
    // state from the last recomposition.
    val profileConfigured = isProfileConfigured(profile.id)
    // Only the tile whose id equals defaultFocusId gets the shared FocusRequester, so a null
    // defaultFocusId attaches it to no tile. Every tile scrolls the row to its own index when it
    // gains focus.
    val profileTileModifier = (if (profile.id == defaultFocusId) Modifier.focusRequester(focus) else Modifier)
        .scrollIntoViewOnFocus(rowState, index, scope)
    // A null activeUserProfileId marks no tile as selected.
    NetflixProfileTile(
        profile = profile,
        selected = profile.id == activeUserProfileId,
        showChildBadge = false,
        holographic = false,
        modifier = profileTileModifier,
        onClick = {
            onClearTmdbGate()
            // Profil protégé : la suite ne s'exécute qu'après saisie du PIN.
            if (!profile.pinHash.isNullOrBlank()) {
                // Selection and routing sit inside the onUnlocked callback, so nothing past
                // clearing the gate happens unless the PIN flow calls it back.
                onRequestPinUnlock(profile.pinHash ?: "") {
                    onSelectProfile(profile.id)
                    proceedAfterUnlock(
                        profileConfigured, profile, gate, needsBoxSubscriptionChoice,
                        bestPlaylistIdFor, onSelectPlaylist,
                        onRequireSubscriptionConfig, onRequireBoxSubscriptionPick, onSetPendingTmdbOpen,
                    )
                }
            } else {
                onSelectProfile(profile.id)
                proceedAfterUnlock(
                    profileConfigured, profile, gate, needsBoxSubscriptionChoice,
                    bestPlaylistIdFor, onSelectPlaylist,
                    onRequireSubscriptionConfig, onRequireBoxSubscriptionPick, onSetPendingTmdbOpen,
                )
            }
        },
        onGridFocused = {},
    )
}

/**
 * Checks the cases in order: not configured wins over needing a pick, and only a configured
 * profile with no pick left gets a pending open.
 */
private fun proceedAfterUnlock(
    profileConfigured: Boolean,
    profile: UserProfile,
    gate: StartupPosterClick,
    needsBoxSubscriptionChoice: (String) -> Boolean,
    bestPlaylistIdFor: (String) -> String?,
    onSelectPlaylist: (String, Boolean) -> Unit,
    onRequireSubscriptionConfig: () -> Unit,
    onRequireBoxSubscriptionPick: () -> Unit,
    onSetPendingTmdbOpen: (PendingTmdbOpen) -> Unit,
) {
    // Short-circuits, so needsBoxSubscriptionChoice is never called for an unconfigured profile.
    // It is computed before onSelectPlaylist runs.
    val needsPick = profileConfigured && needsBoxSubscriptionChoice(profile.id)
    // Runs before every branch. A null or blank id selects nothing, and a real id is passed with
    // false as the second argument.
    bestPlaylistIdFor(profile.id)?.takeIf { it.isNotBlank() }
        ?.let { onSelectPlaylist(it, false) }
    if (!profileConfigured) {
        onRequireSubscriptionConfig()
    } else if (needsPick) {
        onRequireBoxSubscriptionPick()
    } else {
        // The TMDB id, title, candidates, poster, overview, date and vote come from the gate's
        // item, and the type comes from the gate itself.
        onSetPendingTmdbOpen(
            PendingTmdbOpen(
                profileId = profile.id,
                tmdbId = gate.item.id,
                type = gate.type,
                title = gate.item.title,
                titleCandidates = gate.item.titleCandidates,
                posterUrl = gate.item.posterUrl,
                overview = gate.item.overview,
                date = gate.item.date,
                voteAverage = gate.item.voteAverage,
            )
        )
    }
}
