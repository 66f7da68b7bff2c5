/*
 * Stores each profile's TvParentalState as a single JSON object. The Context overloads resolve the
 * preferences through prefsOf and delegate to the SharedPreferences overloads, which work on any
 * preferences object. prefsOf and toStringSet are also used by TvHiddenChannelsStore.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Contrôle parental TV d'un profil (activation, hash du PIN, groupes et chaînes protégés, verrous
 * par section) : un objet JSON par profil sous `tv_parental_<profil>` dans `iptv_prefs`.
 */
object TvParentalStore {
    private const val PREFS_NAME = "iptv_prefs"
    private const val KEY_PREFIX = "tv_parental_"

    fun load(context: Context, profileId: String): TvParentalState = load(prefsOf(context), profileId)

    fun save(context: Context, profileId: String, state: TvParentalState) = save(prefsOf(context), profileId, state)

    /**
     * Going through applicationContext means every caller, whatever context it passes, reaches the
     * same preferences file.
     */
    internal fun prefsOf(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** A missing or unparsable value gives the default state (parental control off). */
    internal fun load(prefs: SharedPreferences, profileId: String): TvParentalState {
        // No stored value, or text that is not a JSON object, gives the default state.
        val raw = prefs.getString(KEY_PREFIX + profileId, null) ?: return TvParentalState()
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return TvParentalState()
        // Each field has its own fallback (false, an empty string, an empty set or 0), so an
        // object missing newer lock flags loads with those locks off.
        return TvParentalState(
            enabled = o.optBoolean("enabled", false),
            pinHash = o.optString("pinHash", ""),
            protectedGroupIds = o.optJSONArray("protectedGroupIds").toStringSet(),
            protectedStreamIds = o.optJSONArray("protectedStreamIds").toStringSet(),
            lockApplication = o.optBoolean("lockApplication", false),
            lockLive = o.optBoolean("lockLive", false),
            lockMovies = o.optBoolean("lockMovies", false),
            lockSeries = o.optBoolean("lockSeries", false),
            lockRadio = o.optBoolean("lockRadio", false),
            lockReplay = o.optBoolean("lockReplay", false),
            lockProgramsTv = o.optBoolean("lockProgramsTv", false),
            updatedAtMs = o.optLong("updatedAtMs", 0L),
        )
    }

    internal fun save(prefs: SharedPreferences, profileId: String, state: TvParentalState) {
        // Every field is written each time and the whole object replaces the previous one, so the
        // key names here must match those read in load.
        val o = JSONObject()
            .put("enabled", state.enabled)
            .put("pinHash", state.pinHash)
            .put("protectedGroupIds", JSONArray(state.protectedGroupIds.toList()))
            .put("protectedStreamIds", JSONArray(state.protectedStreamIds.toList()))
            .put("lockApplication", state.lockApplication)
            .put("lockLive", state.lockLive)
            .put("lockMovies", state.lockMovies)
            .put("lockSeries", state.lockSeries)
            .put("lockRadio", state.lockRadio)
            .put("lockReplay", state.lockReplay)
            .put("lockProgramsTv", state.lockProgramsTv)
            .put("updatedAtMs", state.updatedAtMs)
        // apply() writes asynchronously; the new value is visible at once to readers of the same
        // preferences instance.
        prefs.edit().putString(KEY_PREFIX + profileId, o.toString()).apply()
    }
}

/** Chaînes non vides d'un tableau JSON (null donne un ensemble vide). */
internal fun JSONArray?.toStringSet(): Set<String> =
    if (this == null) emptySet() else (0 until length()).map { optString(it) }.filter { it.isNotBlank() }.toSet()
