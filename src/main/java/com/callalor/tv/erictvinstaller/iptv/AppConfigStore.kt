/*
 * Loads and saves three UI alpha values in SharedPreferences, clamping each to 0..1 on both read
 * and write, and reconciles stored user profiles with Xtream playlists. ensureMigrated runs in a
 * fixed order: it guarantees at least one profile and a valid active profile id, migrates
 * playlists, repairs each profile's subscription binding, attaches and seeds the profile-box
 * subscription store, then re-points the active playlist to the active profile's subscription
 * unless a session pick blocks it. The returned snapshot bundles both active ids with both lists.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

object AppConfigStore {

    private const val KEY_UI_BG_SCRIM_ALPHA = "ui_bg_scrim_alpha"
    private const val KEY_UI_POSTERS_ALPHA = "ui_posters_alpha"
    private const val KEY_UI_LEFT_MENU_ALPHA = "ui_left_menu_alpha"

    /**
     * Defaults are 0.28 for the scrim, 1.0 for posters and 0.55 for the left menu; a stored 1.4
     * reads back as 1.0.
     */
    fun loadUiTuning(prefs: SharedPreferences): UiTuning {
        return UiTuning(
            backgroundScrimAlpha = prefs.getFloat(KEY_UI_BG_SCRIM_ALPHA, 0.28f).coerceIn(0f, 1f),
            postersAlpha = prefs.getFloat(KEY_UI_POSTERS_ALPHA, 1.0f).coerceIn(0f, 1f),
            leftMenuAlpha = prefs.getFloat(KEY_UI_LEFT_MENU_ALPHA, 0.55f).coerceIn(0f, 1f)
        )
    }

    fun saveUiTuning(prefs: SharedPreferences, tuning: UiTuning) {
        prefs.edit()
            .putFloat(KEY_UI_BG_SCRIM_ALPHA, tuning.backgroundScrimAlpha.coerceIn(0f, 1f))
            .putFloat(KEY_UI_POSTERS_ALPHA, tuning.postersAlpha.coerceIn(0f, 1f))
            .putFloat(KEY_UI_LEFT_MENU_ALPHA, tuning.leftMenuAlpha.coerceIn(0f, 1f))
            .apply()
    }

    fun ensureMigrated(prefs: SharedPreferences): AppConfigSnapshot {
        var profiles = UserProfiles.load(prefs)
        val activeProfileRaw = prefs.getString("active_user_profile_id", null)?.trim()
        var activeProfileId = activeProfileRaw

        // With no profiles, a seeded profile is stored and made active, falling back to the first
        // returned profile if the seed's id is not in the list addProfile returns.
        if (profiles.isEmpty()) {
            val seeded = UserProfiles.create("Profil 1")
            profiles = UserProfiles.addProfile(prefs, seeded, false)
            activeProfileId = profiles.firstOrNull { it.id == seeded.id }?.id ?: profiles.first().id
            UserProfiles.setActive(prefs, activeProfileId)
        } else if (activeProfileId.isNullOrBlank() || profiles.none { it.id == activeProfileId }) {
            // An active id that is blank or matches no profile falls back to the first profile.
            activeProfileId = profiles.first().id
            UserProfiles.setActive(prefs, activeProfileId)
        }

        val migrated = XtreamPlaylists.ensureMigrated(prefs)
        val playlists: List<XtreamPlaylist> = migrated.second
        var activePlaylistId = migrated.first

        val playlistIds = playlists.map { it.id }.toSet()
        // A playlist is usable only with non-blank server, username and password;
        // fallbackPlaylistId is set only when exactly one playlist is usable.
        val validPlaylists = playlists.filter {
            it.server.isNotBlank() && it.username.isNotBlank() && it.password.isNotBlank()
        }
        val validPlaylistIds = validPlaylists.map { it.id }.toSet()
        val fallbackPlaylistId = validPlaylists.singleOrNull()?.id

        var changed = false
        val repaired = profiles.map { profile ->
            val subId = profile.subscriptionId?.trim().orEmpty()
            // A subscription naming an existing playlist is kept even when that playlist is not
            // usable.
            if (subId.isNotBlank() && playlistIds.contains(subId)) return@map profile

            // Derive a best-effort subscription binding from existing playlist.profileId.
            val derivedFromMapping = playlists.firstOrNull { it.profileId.trim() == profile.id }?.id
                ?.takeIf { it in validPlaylistIds }

            // Example: a profile subscribed to an unknown id, with one usable playlist P and
            // subscriptionUpdatedAtMs 0, is rebound to P; with two usable playlists it is left
            // alone. A profile with no subscription takes the usable playlist whose profileId
            // matches it, else the active playlist if usable, else the first usable one.
            val detached =
                if (subId.isNotBlank()) {
                    // Unknown reference: rebind only to the single valid playlist, and only
                    // while the profile's subscription has never been updated.
                    when {
                        fallbackPlaylistId != null && profile.subscriptionUpdatedAtMs == 0L -> fallbackPlaylistId
                        else -> null
                    }
                } else {
                    // If playlist has profileId set but profile has none, hydrate the binding.
                    derivedFromMapping ?: when {
                        validPlaylistIds.contains(activePlaylistId) -> activePlaylistId
                        else -> validPlaylists.firstOrNull()?.id
                    }
                }

            // A null result or an unchanged id keeps the original profile instance, so the later
            // index-wise comparison sees no change.
            if (detached == null || detached == subId) profile else {
                changed = true
                profile.copy(subscriptionId = detached)
            }
        }
        if (changed) {
            // Persist only the profiles that changed.
            val changedList = repaired.filterIndexed { index, p -> p != profiles[index] }
            if (changedList.isNotEmpty()) {
                profiles = UserProfiles.saveWithSubscriptions(prefs, changedList)
            } else {
                profiles = repaired
            }
        } else {
            profiles = repaired
        }

        ProfileBoxSubscriptionStore.attach(prefs)
        ProfileBoxSubscriptionStore.seedFromProfilesOnce(prefs, profiles, playlists)

        // Re-resolve the active playlist from the active profile, unless a session pick is in effect.
        val sessionPick = PostLoginPickGate.sessionPickedPlaylistId.trim()
        // A post-login session pick, or a non-blank session pick that names a known playlist,
        // keeps the current active playlist.
        val blockAutoReselectAfterDetach =
            PostLoginPickGate.postLoginSessionPick ||
                (sessionPick.isNotBlank() && sessionPick in playlistIds)
        val active = profiles.firstOrNull { it.id == activeProfileId }
        val desiredPlaylistId =
            active?.subscriptionId?.takeIf { it in playlistIds }
        if (!blockAutoReselectAfterDetach &&
            !desiredPlaylistId.isNullOrBlank() &&
            desiredPlaylistId != activePlaylistId
        ) {
            // The legacy keys are rewritten only when the playlist is found in the list.
            XtreamPlaylists.setActive(prefs, desiredPlaylistId)
            activePlaylistId = desiredPlaylistId
            val p = playlists.firstOrNull { it.id == desiredPlaylistId }
            if (p != null) XtreamPlaylists.applyActiveToLegacyKeys(prefs, p)
        }

        // activeProfileId cannot be null here: it either matched a stored profile or was set by
        // one of the two branches above.
        return AppConfigSnapshot(
            activeProfileId!!,
            profiles,
            activePlaylistId,
            playlists
        )
    }
}
