package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The TV preferences of every profile scope: one JSON object under `tv_user_preferences_v1`
 * ({"clientId", "updatedAtMs", "profiles": {scope: {"appearance": {...}, "startPage": {...},
 * "directLaunch": {...}, "updatedAtMs"}}}). Only the parts read by the code in the build are parsed;
 * the others keep their defaults. A save rewrites one part of a scope and leaves the rest as stored.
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
                    directLaunch = p.optJSONObject("directLaunch")?.let {
                        TvDirectLaunchState(mode = it.optString("mode"), updatedAtMs = it.optLong("updatedAtMs", 0L))
                    } ?: TvDirectLaunchState(),
                    startPage = p.optJSONObject("startPage")?.let {
                        TvStartPageState(
                            mode = it.optString("mode"),
                            channelId = it.optString("channelId"),
                            channelName = it.optString("channelName"),
                            updatedAtMs = it.optLong("updatedAtMs", 0L),
                        )
                    } ?: TvStartPageState(),
                    updatedAtMs = p.optLong("updatedAtMs", 0L),
                )
            },
            updatedAtMs = root.optLong("updatedAtMs", 0L),
        )
    }

    /** Direct launch mode when the switch is on ("off" otherwise). */
    const val DIRECT_LAUNCH_ON = "on"

    fun isDirectLaunchEnabled(prefs: SharedPreferences, scope: String): Boolean =
        load(prefs).profiles[scope]?.directLaunch?.mode == DIRECT_LAUNCH_ON

    fun saveDirectLaunch(prefs: SharedPreferences, scope: String, enabled: Boolean, nowMs: Long = System.currentTimeMillis()) =
        savePart(prefs, scope, "directLaunch", JSONObject().put("mode", if (enabled) DIRECT_LAUNCH_ON else "off").put("updatedAtMs", nowMs), nowMs)

    fun saveStartPage(prefs: SharedPreferences, scope: String, state: TvStartPageState, nowMs: Long = System.currentTimeMillis()) {
        val page = StartPagePolicy.normalizeState(state)
        savePart(
            prefs, scope, "startPage",
            JSONObject().put("mode", page.mode).put("channelId", page.channelId).put("channelName", page.channelName).put("updatedAtMs", nowMs),
            nowMs,
        )
    }

    /** Writes one part of a scope's preferences, stamping the scope and the whole object with [nowMs]. */
    private fun savePart(prefs: SharedPreferences, scope: String, part: String, value: JSONObject, nowMs: Long) {
        val root = runCatching { JSONObject(prefs.getString(KEY, null) ?: "{}") }.getOrDefault(JSONObject())
        val profiles = root.optJSONObject("profiles") ?: JSONObject()
        val profile = (profiles.optJSONObject(scope) ?: JSONObject()).put(part, value).put("updatedAtMs", nowMs)
        root.put("profiles", profiles.put(scope, profile)).put("updatedAtMs", nowMs)
        prefs.edit().putString(KEY, root.toString()).apply()
    }
}
