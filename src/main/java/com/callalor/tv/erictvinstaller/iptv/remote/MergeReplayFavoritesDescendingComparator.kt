/*
 * Orders JSON entries newest first by "addedAtMs"; an entry without that field counts as 0 and
 * sorts after positive times.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import kotlin.comparisons.compareValues

import org.json.JSONObject

class MergeReplayFavoritesDescendingComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        return compareValues(b.optLong("addedAtMs", 0L), a.optLong("addedAtMs", 0L))
    }
}
