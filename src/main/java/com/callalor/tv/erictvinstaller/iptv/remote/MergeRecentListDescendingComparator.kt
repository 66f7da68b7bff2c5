/*
 * Orders JSON entries newest first by their "at" long; an entry without "at" counts as 0 and sorts
 * after positive times.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import kotlin.comparisons.compareValues

import org.json.JSONObject

class MergeRecentListDescendingComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        return compareValues(b.optLong("at", 0L), a.optLong("at", 0L))
    }
}
