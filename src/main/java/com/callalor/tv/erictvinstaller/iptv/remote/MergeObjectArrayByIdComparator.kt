/*
 * Orders JSON objects by descending updatedAtMs, because compareValues gets the second object
 * first; absent values count as 0.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import org.json.JSONObject

class MergeObjectArrayByIdComparator<T> : Comparator<JSONObject> {
    override fun compare(first: JSONObject, second: JSONObject): Int =
        compareValues(second.optLong("updatedAtMs", 0L), first.optLong("updatedAtMs", 0L))
}
