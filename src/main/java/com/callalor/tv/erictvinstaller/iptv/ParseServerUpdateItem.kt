/*
 * Picks this app's entry from an update manifest. It walks items in order and returns the first
 * entry whose packageName equals the build's application id and whose fileName and url are both
 * non-blank.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.BuildConfig
import org.json.JSONObject

/** The app's own item in updates.json (`items[]` entry whose packageName is this app's), or null. */
fun parseServerUpdateItem(body: String): ServerUpdateRemoteApk? {
    // A body that is not a JSON object makes JSONObject throw; a body without an items array gives
    // null.
    val items = JSONObject(body).optJSONArray("items") ?: return null
    for (i in 0 until items.length()) {
        val o = items.optJSONObject(i) ?: continue
        if (o.optString("packageName") != BuildConfig.APPLICATION_ID) continue
        val fileName = o.optString("fileName").trim()
        val url = o.optString("url").trim()
        // An incomplete entry is skipped, so a later complete entry for the same package can still
        // be chosen.
        if (fileName.isEmpty() || url.isEmpty()) continue
        // Blank versionName and sha256 become null, and missing numbers become 0.
        return ServerUpdateRemoteApk(
            fileName = fileName,
            url = url,
            packageName = o.optString("packageName"),
            versionName = o.optString("versionName").ifBlank { null },
            versionCode = o.optLong("versionCode", 0L),
            updatedAt = o.optLong("updatedAt", 0L),
            size = o.optLong("size", 0L),
            sha256 = o.optString("sha256").ifBlank { null },
            minVersionCode = o.optLong("minVersionCode", 0L),
        )
    }
    return null
}
