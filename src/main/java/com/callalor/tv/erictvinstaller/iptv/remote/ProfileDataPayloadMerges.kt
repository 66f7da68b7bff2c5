package com.callalor.tv.erictvinstaller.iptv.remote

import org.json.JSONArray
import org.json.JSONObject

/*
 * Merges of a pulled payload (profile sync v2: the profiles or one data family) into the local one.
 * A payload is {"updatedAtMs", "values": {preference key: {"type", "value"}}} (the package's typed
 * entries); the local one may also carry what this install removed since the last exchange:
 * "removedKeys" [key] and "removed" {key: [element]}. Each merge writes its result into the local
 * payload.
 */

private fun JSONObject.valuesObject(): JSONObject = optJSONObject("values") ?: JSONObject().also { put("values", it) }

private fun JSONObject.removedElements(key: String): Set<String> =
    optJSONObject("removed")?.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.get(it).toString() }.toSet() }.orEmpty()

private fun JSONObject.removedKey(key: String): Boolean =
    optJSONArray("removedKeys")?.let { a -> (0 until a.length()).any { a.optString(it) == key } } ?: false

/** The elements of a list entry (a string set, or a string holding a JSON array) as texts; null for any other value. */
internal fun payloadElements(entry: JSONObject?): List<String>? {
    val array = when (entry?.optString("type")) {
        "string_set" -> entry.optJSONArray("value")
        "string" -> runCatching { JSONArray(entry.optString("value")) }.getOrNull()
        else -> null
    } ?: return null
    return (0 until array.length()).map { array.get(it).toString() }
}

/** Every key of [remote] through [merge]; a key only the remote holds is taken unless this install removed it. */
private fun mergeEachKey(local: JSONObject, remote: JSONObject, merge: (key: String, mine: JSONObject, theirs: JSONObject) -> JSONObject) {
    val mineValues = local.valuesObject()
    val theirValues = remote.valuesObject()
    theirValues.keys().asSequence().toList().forEach { key ->
        val theirs = theirValues.optJSONObject(key) ?: return@forEach
        val mine = mineValues.optJSONObject(key)
        when {
            mine != null -> mineValues.put(key, merge(key, mine, theirs))
            !local.removedKey(key) -> mineValues.put(key, theirs)
        }
    }
    local.put("updatedAtMs", maxOf(local.optLong("updatedAtMs", 0L), remote.optLong("updatedAtMs", 0L)))
}

/** The local list, then the remote elements it lacks, less the ones removed here; objects of lists merge per name. */
private fun unionEntry(mine: JSONObject, theirs: JSONObject, removed: Set<String>): JSONObject {
    fun union(a: JSONArray, b: JSONArray): JSONArray {
        val seen = (0 until a.length()).map { a.get(it).toString() }.toMutableSet()
        (0 until b.length()).map { b.get(it) }.forEach { e -> if (seen.add(e.toString()) && e.toString() !in removed) a.put(e) }
        return a
    }
    if (mine.optString("type") != theirs.optString("type")) return mine
    if (mine.optString("type") == "string_set") {
        return JSONObject().put("type", "string_set").put("value", union(JSONArray((mine.optJSONArray("value") ?: JSONArray()).toString()), theirs.optJSONArray("value") ?: JSONArray()))
    }
    if (mine.optString("type") != "string") return mine
    val a = runCatching { JSONArray(mine.optString("value")) }.getOrNull()
    val b = runCatching { JSONArray(theirs.optString("value")) }.getOrNull()
    if (a != null && b != null) return JSONObject().put("type", "string").put("value", union(a, b).toString())
    val groupsA = runCatching { JSONObject(mine.optString("value")) }.getOrNull() ?: return mine
    val groupsB = runCatching { JSONObject(theirs.optString("value")) }.getOrNull() ?: return mine
    groupsB.keys().forEach { name ->
        val theirList = groupsB.optJSONArray(name) ?: return@forEach
        groupsA.put(name, union(groupsA.optJSONArray(name) ?: JSONArray(), theirList))
    }
    return JSONObject().put("type", "string").put("value", groupsA.toString())
}

/** The newer payload (updatedAtMs) as a whole; on a tie the local one stays. */
fun ProfileDataSyncManager.chooseNewerPayload(local: JSONObject, remote: JSONObject) {
    if (remote.optLong("updatedAtMs", 0L) <= local.optLong("updatedAtMs", 0L)) return
    local.put("values", JSONObject(remote.valuesObject().toString())).put("updatedAtMs", remote.optLong("updatedAtMs", 0L))
}

/** Id lists (favourites, hidden categories): both sides' ids, the local order first; ids removed here stay out. */
fun ProfileDataSyncManager.mergeIdsPayload(local: JSONObject, remote: JSONObject) =
    mergeEachKey(local, remote) { key, mine, theirs -> unionEntry(mine, theirs, local.removedElements(key)) }

/** Favourite groups of films and series (names and memberships), merged as id lists. */
fun ProfileDataSyncManager.mergeLibraryPayload(local: JSONObject, remote: JSONObject) = mergeIdsPayload(local, remote)

/** TV favourites: the direct list, the groups and their memberships, merged as id lists. */
fun ProfileDataSyncManager.mergeTvFavoritesPayload(local: JSONObject, remote: JSONObject) = mergeIdsPayload(local, remote)

/** Each value both sides hold comes from the newer payload; values only one side holds are kept. */
private fun mergeNewerPerKey(local: JSONObject, remote: JSONObject) {
    val remoteNewer = remote.optLong("updatedAtMs", 0L) > local.optLong("updatedAtMs", 0L)
    mergeEachKey(local, remote) { _, mine, theirs -> if (remoteNewer) theirs else mine }
}

/** Category orders: an order is one list, so the newer payload's order of each list stands. */
fun ProfileDataSyncManager.mergeOrderPayload(local: JSONObject, remote: JSONObject) = mergeNewerPerKey(local, remote)

/** Subtitle settings: the newer payload's value of each setting. */
fun ProfileDataSyncManager.mergePlayerSubtitlesPayload(local: JSONObject, remote: JSONObject) = mergeNewerPerKey(local, remote)

/** Replay favourites: both sides' programmes by key (the local copy of one both hold), newest added first. */
fun ProfileDataSyncManager.mergeReplayPayload(local: JSONObject, remote: JSONObject) =
    mergeEachKey(local, remote) { key, mine, theirs ->
        val removedKeys = local.removedElements(key).mapNotNull { runCatching { JSONObject(it).optString("key") }.getOrNull() }.toSet()
        val byKey = LinkedHashMap<String, JSONObject>()
        listOf(mine to emptySet(), theirs to removedKeys).forEach { (entry, skip) ->
            val array = runCatching { JSONArray(entry.optString("value")) }.getOrNull() ?: JSONArray()
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val itemKey = item.optString("key")
                if (itemKey !in skip && itemKey !in byKey) byKey[itemKey] = item
            }
        }
        val sorted = byKey.values.sortedWith(MergeReplayFavoritesDescendingComparator())
        JSONObject().put("type", "string").put("value", JSONArray(sorted).toString())
    }
