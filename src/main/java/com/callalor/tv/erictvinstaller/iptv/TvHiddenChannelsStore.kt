/*
 * Stores a profile's hidden channel ids as a single JSON string in the preferences that
 * TvParentalStore.prefsOf opens; load reads back exactly the keys that save writes.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chaînes TV masquées d'un profil : {"ids": [...], "updatedAtMs"} sous `tv_hidden_channels_<profil>`
 * dans `iptv_prefs`.
 */
object TvHiddenChannelsStore {
    private const val KEY_PREFIX = "tv_hidden_channels_"

    /** A missing or unparsable value gives no hidden channel. */
    fun load(context: Context, profileId: String): TvHiddenChannelsState {
        val raw = TvParentalStore.prefsOf(context).getString(KEY_PREFIX + profileId, null)
            ?: return TvHiddenChannelsState()
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return TvHiddenChannelsState()
        // toStringSet drops blank ids and tolerates a missing array. A missing updatedAtMs gives
        // 0.
        return TvHiddenChannelsState(o.optJSONArray("ids").toStringSet(), o.optLong("updatedAtMs", 0L))
    }

    fun save(context: Context, profileId: String, state: TvHiddenChannelsState) {
        val o = JSONObject().put("ids", JSONArray(state.ids.toList())).put("updatedAtMs", state.updatedAtMs)
        // apply() writes asynchronously, so a load made right away in the same process still reads
        // the new value from memory.
        TvParentalStore.prefsOf(context).edit().putString(KEY_PREFIX + profileId, o.toString()).apply()
    }
}
