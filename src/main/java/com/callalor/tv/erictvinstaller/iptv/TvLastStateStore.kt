/*
 * Saves and restores a profile's TvLastState as a single JSON object, using the same five field
 * names in both directions, so a field added to one side must also be added to the other.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import org.json.JSONObject

/**
 * Dernier état de la TV par profil (section, catégorie, chaîne, ligne du focus), dans `iptv_prefs`
 * sous `tv_last_state_<profil>`, pour y revenir à la prochaine entrée dans la section.
 */
object TvLastStateStore {
    private fun key(profileId: String) = "tv_last_state_$profileId"

    fun load(context: Context, profileId: String): TvLastState {
        // This opens "iptv_prefs" through the given context directly, not through
        // TvParentalStore.prefsOf, but it reaches the same file name.
        val raw = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).getString(key(profileId), null)
            ?: return TvLastState()
        // Any parse error falls back to the default state. A missing field gives an empty string
        // for the strings and 0 for focusIndex and updatedAtMs.
        return runCatching {
            val o = JSONObject(raw)
            TvLastState(
                section = o.optString("section"),
                categoryId = o.optString("categoryId"),
                streamId = o.optString("streamId"),
                focusIndex = o.optInt("focusIndex"),
                updatedAtMs = o.optLong("updatedAtMs"),
            )
        }.getOrDefault(TvLastState())
    }

    fun save(context: Context, profileId: String, state: TvLastState) {
        val o = JSONObject()
            .put("section", state.section)
            .put("categoryId", state.categoryId)
            .put("streamId", state.streamId)
            .put("focusIndex", state.focusIndex)
            .put("updatedAtMs", state.updatedAtMs)
        // apply() commits asynchronously, and the whole object replaces any previous value for the
        // profile.
        context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit().putString(key(profileId), o.toString()).apply()
    }
}
