/*
 * Applies the wrapped comparator first and breaks its ties by ascending "id" string; for example,
 * two entries with equal "at" and ids "b" and "a" sort as "a", "b".
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import kotlin.comparisons.compareValues

import org.json.JSONObject

class MergeRecentListThenByComparator(
    private val `$descending`: Comparator<JSONObject>
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val previousCompare = `$descending`.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.optString("id"), b.optString("id"))
    }
}
