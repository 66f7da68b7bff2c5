/*
 * Shows one profile tile and, when clicked, finishes an existing PendingTmdbOpen for a chosen
 * catalog match. A click selects the profile and routes through proceedAfterUnlock. This happens
 * at once, or only from the unlock callback when the profile has a PIN hash. Unlike the gated
 * poster flow, the click does not clear the TMDB gate. Instead, each routing branch clears the
 * quality profile gate before its next step.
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
internal fun LazyItemScope.ProfileItem(
    items: List<UserProfile>,
    index: Int,
    isProfileConfigured: (String) -> Boolean,
    defaultFocusId: String?,
    focus: FocusRequester,
    rowState: LazyListState,
    scope: CoroutineScope,
    activeUserProfileId: String?,
    onSelectProfile: (String) -> Unit,
    needsBoxSubscriptionChoice: (String) -> Boolean,
    bestPlaylistIdFor: (String) -> String?,
    onSelectPlaylist: (String, Boolean) -> Unit,
    onClearQualityProfileGate: () -> Unit,
    onRequireSubscriptionConfig: () -> Unit,
    onRequireBoxSubscriptionPick: () -> Unit,
    onSetPendingTmdbOpen: (PendingTmdbOpen) -> Unit,
    onClearTmdbGate: () -> Unit,
    pending: PendingTmdbOpen,
    option: CatalogTitleIndex.Match,
    onRequestPinUnlock: (hash: String, onUnlocked: () -> Unit) -> Unit,
) {
    // Throws if index is outside items, so index must come from this list.
    val profile = items[index]
    // Captured when the tile composes, not looked up again on click.
    val profileConfigured = isProfileConfigured(profile.id)
    // Only the default profile's tile carries the FocusRequester. Each tile scrolls the row to its
    // index when it gains focus.
    val profileTileModifier = (if (profile.id == defaultFocusId) Modifier.focusRequester(focus) else Modifier)
        .scrollIntoViewOnFocus(rowState, index, scope)
    NetflixProfileTile(
        profile = profile,
        selected = profile.id == activeUserProfileId,
        showChildBadge = false,
        holographic = false,
        modifier = profileTileModifier,
        onClick = {
            // Profil protégé : la suite ne s'exécute qu'après saisie du PIN.
            if (!profile.pinHash.isNullOrBlank()) {
                // Nothing runs until the unlock flow calls this callback.
                onRequestPinUnlock(profile.pinHash ?: "") {
                    onSelectProfile(profile.id)
                    proceedAfterUnlock(
                        profileConfigured, profile, pending, option,
                        needsBoxSubscriptionChoice, bestPlaylistIdFor, onSelectPlaylist,
                        onClearQualityProfileGate, onRequireSubscriptionConfig,
                        onRequireBoxSubscriptionPick, onSetPendingTmdbOpen,
                    )
                }
            } else {
                onSelectProfile(profile.id)
                proceedAfterUnlock(
                    profileConfigured, profile, pending, option,
                    needsBoxSubscriptionChoice, bestPlaylistIdFor, onSelectPlaylist,
                    onClearQualityProfileGate, onRequireSubscriptionConfig,
                    onRequireBoxSubscriptionPick, onSetPendingTmdbOpen,
                )
            }
        },
        onGridFocused = {},
    )
}

/**
 * Same routing order as the poster flow: unconfigured first, then pick needed, then open. Here the
 * open reuses pending instead of building a new request.
 */
private fun proceedAfterUnlock(
    profileConfigured: Boolean,
    profile: UserProfile,
    pending: PendingTmdbOpen,
    option: CatalogTitleIndex.Match,
    needsBoxSubscriptionChoice: (String) -> Boolean,
    bestPlaylistIdFor: (String) -> String?,
    onSelectPlaylist: (String, Boolean) -> Unit,
    onClearQualityProfileGate: () -> Unit,
    onRequireSubscriptionConfig: () -> Unit,
    onRequireBoxSubscriptionPick: () -> Unit,
    onSetPendingTmdbOpen: (PendingTmdbOpen) -> Unit,
) {
    // False for an unconfigured profile without calling needsBoxSubscriptionChoice, and computed
    // before any playlist change.
    val needsPick = profileConfigured && needsBoxSubscriptionChoice(profile.id)
    // Skipped for a null or blank id. Otherwise it runs ahead of all three branches.
    bestPlaylistIdFor(profile.id)?.takeIf { it.isNotBlank() }
        ?.let { onSelectPlaylist(it, false) }
    if (!profileConfigured) {
        // All three branches clear the quality profile gate before moving on.
        onClearQualityProfileGate()
        onRequireSubscriptionConfig()
    } else if (needsPick) {
        onClearQualityProfileGate()
        onRequireBoxSubscriptionPick()
    } else {
        onClearQualityProfileGate()
        // Keeps every other field of pending. It sets the profile, asks for a direct open after
        // the profile choice, and prefers the option's display name and stream id.
        onSetPendingTmdbOpen(
            pending.copy(
                profileId = profile.id,
                directOpenAfterProfileChoice = true,
                preferredDisplayName = option.displayName,
                preferredStreamId = option.id,
            )
        )
    }
}
