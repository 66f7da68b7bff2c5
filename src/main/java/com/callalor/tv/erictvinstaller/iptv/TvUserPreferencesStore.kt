package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The TV preferences of every profile scope: one JSON object under `tv_user_preferences_v1`
 * ({"clientId", "updatedAtMs", "profiles": {scope: {"appearance": {...}, "updatedAtMs"}}}).
 * Only the parts read by the code in the build are parsed; the others keep their defaults.
 */
object TvUserPreferencesStore {
    const val KEY = "tv_user_preferences_v1"

    /** Forgets every scope's TV preferences (local wipe). */
    fun clear(prefs: SharedPreferences) {
        prefs.edit().remove(KEY).apply()
    }

    fun load(prefs: SharedPreferences): TvUserPreferences {
        val root = runCatching { JSONObject(prefs.getString(KEY, null) ?: return TvUserPreferences()) }.getOrNull()
            ?: return TvUserPreferences()
        val profiles = root.optJSONObject("profiles") ?: JSONObject()
        return TvUserPreferences(
            clientId = root.optString("clientId"),
            profiles = profiles.keys().asSequence().associateWith { scope ->
                val p = profiles.optJSONObject(scope) ?: JSONObject()
                val a = p.optJSONObject("appearance") ?: JSONObject()
                TvProfilePreferences(
                    profileId = scope,
                    appearance = TvAppearanceState(
                        posterBorderColor = a.optString("posterBorderColor"),
                        posterBorderWidth = a.optInt("posterBorderWidth", 0),
                        panelAlphaPercent = a.optInt("panelAlphaPercent", 0),
                        updatedAtMs = a.optLong("updatedAtMs", 0L),
                    ),
                    updatedAtMs = p.optLong("updatedAtMs", 0L),
                )
            },
            updatedAtMs = root.optLong("updatedAtMs", 0L),
        )
    }
}
