/*
 * Saves the sort mode and the release-year filter in SharedPreferences, separately for each
 * profile, playlist, content type and group. Both values use one composed key, and the year adds a
 * "_year" suffix. loadAndArm pushes the saved year into MediaReleaseYearFilter before returning
 * the saved mode.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

/**
 * Mémorise le tri d'une vue poster par profil + playlist + onglet + catégorie.
 */
object MediaPosterSortStore {
    private const val PREFIX = "media_poster_sort_v1"

    fun load(
        prefs: SharedPreferences,
        profileId: String?,
        playlistId: String?,
        type: ContentType,
        groupKey: String,
    ): MediaPosterSortMode {
        val value = prefs.getString(key(profileId, playlistId, type, groupKey), null)
            ?: return MediaPosterSortMode.ORIGIN
        // Matches by enum name, so any unknown stored string falls back to ORIGIN.
        return MediaPosterSortMode.entries.firstOrNull { it.name == value }
            ?: MediaPosterSortMode.ORIGIN
    }

    fun save(
        prefs: SharedPreferences,
        profileId: String?,
        playlistId: String?,
        type: ContentType,
        groupKey: String,
        mode: MediaPosterSortMode,
    ) {
        prefs.edit()
            .putString(key(profileId, playlistId, type, groupKey), mode.name)
            .apply()
    }

    /**
     * Re-validates the stored string, so a value outside the accepted year range reads as null.
     */
    fun loadReleaseYear(
        prefs: SharedPreferences,
        profileId: String?,
        playlistId: String?,
        type: ContentType,
        groupKey: String,
    ): String? =
        prefs.getString(key(profileId, playlistId, type, groupKey) + "_year", null)
            ?.let(::mediaReleaseYearOf)

    fun saveReleaseYear(
        prefs: SharedPreferences,
        profileId: String?,
        playlistId: String?,
        type: ContentType,
        groupKey: String,
        year: String?,
    ) {
        val key = key(profileId, playlistId, type, groupKey) + "_year"
        val editor = prefs.edit()
        // Null or blank clears the entry; any other string is stored as given and only checked
        // when read back.
        if (year.isNullOrBlank()) editor.remove(key) else editor.putString(key, year)
        editor.apply()
    }

    fun loadAndArm(
        prefs: SharedPreferences,
        profileId: String?,
        playlistId: String?,
        type: ContentType,
        groupKey: String,
    ): MediaPosterSortMode {
        // Sets the shared filter even when no year is stored, which clears a year left over from
        // another group.
        MediaReleaseYearFilter.set(type, loadReleaseYear(prefs, profileId, playlistId, type, groupKey))
        return load(prefs, profileId, playlistId, type, groupKey)
    }

    private fun key(
        profileId: String?,
        playlistId: String?,
        type: ContentType,
        groupKey: String,
    ): String {
        // Null or blank ids fall back to fixed placeholder words, so all such cases share one key.
        val profile = profileId.takeUnless { it.isNullOrBlank() } ?: "profile"
        val playlist = playlistId.takeUnless { it.isNullOrBlank() } ?: "playlist"
        return listOf(PREFIX, profile, playlist, type.name, groupKey.stableKeyPart())
            .joinToString("_")
    }

    /**
     * Keeps at most 96 characters and turns each run of other characters into one underscore:
     * "Films / Action" becomes "Films_Action".
     */
    private fun String.stableKeyPart(): String =
        take(96).replace(Regex("[^A-Za-z0-9_.-]+"), "_")
}
