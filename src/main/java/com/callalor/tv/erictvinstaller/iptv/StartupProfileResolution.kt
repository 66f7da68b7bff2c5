/*
 * Decides at startup whether a profile has usable Xtream credentials, which playlist id to open,
 * and whether to ask for a Box subscription choice. Every stored id is checked against the given
 * playlists, so ids without a matching playlist are ignored. The choice check also uses up the
 * session pick held in PostLoginPickGate, recording it through ProfileBoxSubscriptionStore both
 * before and after asking the store.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

/** Profil sélectionné = abonnement choisi par l’utilisateur. */
internal fun startupIsProfileConfigured(
    profileId: String,
    userProfiles: List<UserProfile>,
    playlists: List<XtreamPlaylist>
): Boolean {
    val profile = userProfiles.find { it.id == profileId }
    // Whitespace around the stored id is trimmed before it is matched against playlist ids.
    val subscriptionId = profile?.subscriptionId?.trim().orEmpty()
    val subscription = playlists.find { it.id == subscriptionId }
    // When the linked subscription exists, only its own server, username and password count, and
    // another complete playlist cannot make up for it.
    if (subscription != null) {
        return subscription.server.isNotBlank() &&
            subscription.username.isNotBlank() &&
            subscription.password.isNotBlank()
    }
    // Aucun abonnement associé au profil : une playlist complète suffit.
    return playlists.any {
        it.server.isNotBlank() && it.username.isNotBlank() && it.password.isNotBlank()
    }
}

internal fun startupBestPlaylistIdFor(
    profileId: String,
    userProfiles: List<UserProfile>,
    playlists: List<XtreamPlaylist>,
    activePlaylistId: String?,
    prefs: android.content.SharedPreferences? = null
): String? {
    val profile = userProfiles.find { it.id == profileId }
    // Priority is the Box choice stored in prefs, then the profile's subscriptionId, each kept
    // only if a playlist with that id exists.
    val bySubscription = prefs?.let { p ->
        ProfileBoxSubscriptionStore.resolvedChoice(p, profileId)?.takeIf { id ->
            playlists.any { it.id == id }
        }
    }
        ?: profile?.subscriptionId?.takeIf { id -> playlists.any { it.id == id } }
    bySubscription?.let { return it }

    // The fallback is the active playlist if it is still listed, else the first playlist, else
    // null when the list is empty.
    return activePlaylistId?.takeIf { id -> playlists.any { it.id == id } }
        ?: playlists.firstOrNull()?.id
}

/**
 * Faut-il afficher le choix d'abonnement Box ?
 * Un choix fait pendant la session ou un abonnement du profil présent dans les playlists évite la demande ;
 * sinon [ProfileBoxSubscriptionStore.needsEntryChoice] décide.
 */
internal fun startupNeedsBoxSubscriptionChoice(
    prefs: android.content.SharedPreferences?,
    profileId: String,
    playlists: List<XtreamPlaylist>,
    accountConnected: Boolean
): Boolean {
    // With no prefs or no connected account, the choice is never asked.
    if (prefs == null || !accountConnected) return false

    // A session pick is cleared before it is checked, so it is used once; it is recorded only if
    // its playlist exists, and recording errors are swallowed.
    PostLoginPickGate.sessionPickedPlaylistId.trim().takeIf { it.isNotBlank() }?.let { picked ->
        PostLoginPickGate.sessionPickedPlaylistId = ""
        if (playlists.any { it.id == picked }) {
            runCatching { ProfileBoxSubscriptionStore.recordChoice(prefs, profileId, picked) }
        }
    }

    // The profile is reloaded from prefs rather than passed in; a load failure counts as no
    // subscription.
    val subscriptionId = runCatching {
        UserProfiles.load(prefs).find { it.id == profileId }?.subscriptionId?.trim()
    }.getOrNull().orEmpty()
    if (subscriptionId.isNotBlank() && playlists.any { it.id == subscriptionId }) {
        return false
    }

    // An exception from the store is treated as no choice needed.
    if (runCatching { ProfileBoxSubscriptionStore.needsEntryChoice(prefs, profileId, playlists) }.getOrDefault(false).not()) {
        return false
    }

    // The session pick is read again after needsEntryChoice has run; a valid one is recorded and
    // the prompt is skipped.
    val afterScan = PostLoginPickGate.sessionPickedPlaylistId.trim()
    if (afterScan.isNotBlank()) {
        PostLoginPickGate.sessionPickedPlaylistId = ""
        if (playlists.any { it.id == afterScan }) {
            runCatching { ProfileBoxSubscriptionStore.recordChoice(prefs, profileId, afterScan) }
            return false
        }
    }

    return true
}
