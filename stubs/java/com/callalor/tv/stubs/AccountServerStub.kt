// Stand-in for the account server "iptv-admin" (tv-admin.example/iptv-admin/api/): the profile-data
// backup (profile-data.php: GET with knownVersion, POST with If-Match, DELETE), playback progress
// per profile scope (playback.php: newest item wins, tombstones remove, watched state), the subscription
// travel mode (subscription-travel.php), a profile's TV preferences (tv-preferences.php, kept as sent), the reset of all devices (device-reset.php)
// the start-up bootstrap (bootstrap.php: the account state it is given, the client's reset version, the profile's TV preferences)
// and profile sync v2 (profile-sync-v2.php: each unit's values and revision; a push on an older base revision gets 409). It knows the
// accounts it is given (bearer token → client id), stores what is pushed and returns it.
package com.callalor.tv.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class AccountServerStub(private val tokens: Map<String, String>) {
    class Backup(val pkg: JSONObject, val updatedAtMs: Long, val version: String)

    val backups = ConcurrentHashMap<String, Backup>()
    val deleted: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** "clientId/subscriptionId" → the travel request as received. */
    val travel = ConcurrentHashMap<String, JSONObject>()
    val resetVersions = ConcurrentHashMap<String, Long>()
    /** "clientId/profileId" → the TV preferences as last sent. */
    val tvPreferences = ConcurrentHashMap<String, JSONObject>()
    /** clientId → the account state bootstrap.php answers (status, message, blockReason, versions, defaultPlaylistId, trailerProxy). */
    val accounts = ConcurrentHashMap<String, JSONObject>()
    /** "clientId/profileId" → that scope's playback state, answered as playback.php gives it. */
    val playback = ConcurrentHashMap<String, JSONObject>()
    private var counter = 0
    class SyncUnitState(var rev: Long = 0L, var updatedAtMs: Long = 0L, var values: JSONObject = JSONObject())
    /** "clientId/unit" → that profile-sync v2 unit (profiles or one data family) as the pushes left it. */
    val syncUnits = ConcurrentHashMap<String, SyncUnitState>()

    fun start(): AccountServerStub {
        StubHttps.serve(HOST) { handle(it) }
        return this
    }

    fun handle(ex: HttpExchange) {
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val client = tokens[token] ?: return answer(ex, 401, JSONObject().put("ok", false).put("message", "Jeton invalide."))
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.use { it.readBytes().decodeToString() }) else JSONObject()
        val asked = query["clientId"] ?: body.optString("clientId")
        if (asked != client) return answer(ex, 403, JSONObject().put("ok", false).put("message", "Client différent du compte."))
        when (ex.requestURI.path.removePrefix(BASE)) {
            "profile-data.php" -> profileData(ex, client, query["knownVersion"], body)
            "subscription-travel.php" -> {
                val on = body.getBoolean("travelMode")
                travel["$client/${body.getString("subscriptionId")}"] = body
                val out = JSONObject().put("ok", true).put("message", if (on) "Mode voyage activé." else "Mode voyage désactivé.").put("travelMode", on)
                if (on) out.put("travelModeAtMs", System.currentTimeMillis())
                answer(ex, 200, out)
            }
            "playback.php" -> {
                val key = "$client/" + (query["profileId"] ?: body.optString("profileId"))
                val state = playback.getOrPut(key) { emptyPlayback() }
                if (ex.requestMethod == "POST") synchronized(state) { mergePlayback(state, body) }
                answer(ex, 200, state)
            }
            "tv-preferences.php" -> {
                tvPreferences["$client/${body.getString("profileId")}"] = body
                answer(ex, 200, JSONObject().put("ok", true))
            }
            "device-reset.php" -> {
                val version = resetVersions.merge(client, 1L, Long::plus)!!
                answer(ex, 200, JSONObject().put("ok", true).put("message", "Reset demandé.").put("version", version))
            }
            "bootstrap.php" -> {
                val out = JSONObject(accounts[client]?.toString() ?: "{}").put("ok", true)
                    .put("deviceReset", JSONObject().put("version", resetVersions[client] ?: 0L))
                tvPreferences["$client/${query["profileId"]}"]?.optJSONObject("preferences")?.let { out.put("preferences", it) }
                answer(ex, 200, out)
            }
            "profile-sync-v2.php" -> syncV2(ex, client, query, body)
            else -> StubHttps.send(ex, 404, ByteArray(0))
        }
    }

    private fun profileData(ex: HttpExchange, client: String, knownVersion: String?, body: JSONObject) {
        val current = backups[client]
        when (ex.requestMethod) {
            "GET" -> when {
                current == null -> answer(ex, 200, JSONObject().put("exists", false).put("deleted", client in deleted))
                knownVersion == current.version -> answer(ex, 200, JSONObject().put("unchanged", true))
                else -> answer(ex, 200, JSONObject().put("exists", true).put("updatedAtMs", current.updatedAtMs)
                    .put("version", current.version).put("etag", current.version)
                    .put("summary", current.pkg.optJSONObject("summary") ?: JSONObject()).put("profilePackage", current.pkg))
            }
            "DELETE" -> {
                backups.remove(client)
                deleted += client
                answer(ex, 200, JSONObject().put("ok", true))
            }
            else -> {
                if (client in deleted && !body.optBoolean("clearDeleted")) {
                    return answer(ex, 410, JSONObject().put("ok", false).put("message", "remote_deleted"))
                }
                val ifMatch = ex.requestHeaders.getFirst("If-Match")?.trim('"')
                if (current != null && ifMatch != null && ifMatch != current.version && ifMatch != current.updatedAtMs.toString()) {
                    return answer(ex, 412, JSONObject().put("ok", false).put("message", "Une version plus récente existe."))
                }
                val saved = synchronized(this) { Backup(body.getJSONObject("profilePackage"), System.currentTimeMillis(), "v${++counter}") }
                backups[client] = saved
                deleted -= client
                answer(ex, 200, JSONObject().put("ok", true).put("message", "Sauvegarde enregistrée.")
                    .put("updatedAtMs", saved.updatedAtMs).put("version", saved.version))
            }
        }
    }

    private fun syncV2(ex: HttpExchange, client: String, query: Map<String, String>, body: JSONObject) {
        val state = syncUnits.getOrPut("$client/${query["unit"] ?: body.getString("unit")}") { SyncUnitState() }
        synchronized(state) {
            val current = JSONObject().put("rev", state.rev)
                .put("payload", JSONObject().put("updatedAtMs", state.updatedAtMs).put("values", JSONObject(state.values.toString())))
            if (ex.requestMethod == "GET") {
                if (state.rev <= (query["sinceRev"]?.toLongOrNull() ?: 0L)) current.remove("payload")
                return answer(ex, 200, current)
            }
            if (body.optLong("baseRev", -1L) != state.rev) return answer(ex, 409, current.put("ok", false))
            val payload = body.getJSONObject("payload")
            val sent = payload.getJSONObject("values")
            val next = if (body.optBoolean("full")) JSONObject(sent.toString()) else JSONObject(state.values.toString())
            if (!body.optBoolean("full")) sent.keys().forEach { k -> if (sent.isNull(k)) next.remove(k) else next.put(k, sent.get(k)) }
            if (next.toString() != state.values.toString()) {
                state.values = next
                state.updatedAtMs = payload.optLong("updatedAtMs")
                state.rev++
            }
            answer(ex, 200, JSONObject().put("ok", true).put("rev", state.rev))
        }
    }

    private fun emptyPlayback() = JSONObject().put("protocolVersion", 2).put("serverRevisionMs", 0L).put("items", JSONArray())
        .put("deleted", JSONObject().put("favoriteKeys", JSONObject()).put("playbackKeys", JSONObject()).put("playbackSeriesIds", JSONObject()))
        .put("watched", JSONObject().put("watchedKeys", JSONObject()).put("unwatchedKeys", JSONObject()))

    private fun maxInto(target: JSONObject, source: JSONObject?) =
        source?.keys()?.forEach { k -> if (source.getLong(k) > target.optLong(k, 0L)) target.put(k, source.getLong(k)) }

    private fun mergePlayback(state: JSONObject, body: JSONObject) {
        val items = LinkedHashMap<String, JSONObject>()
        state.getJSONArray("items").let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let { items[it.getString("contentKey")] = it } }
        body.optJSONArray("items")?.let { a ->
            for (i in 0 until a.length()) {
                val item = a.getJSONObject(i)
                val key = item.getString("contentKey")
                if ((items[key]?.optLong("updatedAtMs") ?: -1L) < item.getLong("updatedAtMs")) {
                    items[key] = item.put("explicitUpdatedAtMs", item.getLong("updatedAtMs"))
                }
            }
        }
        val deleted = state.getJSONObject("deleted")
        listOf("favoriteKeys", "playbackKeys", "playbackSeriesIds").forEach { maxInto(deleted.getJSONObject(it), body.optJSONObject("deleted")?.optJSONObject(it)) }
        val gone = deleted.getJSONObject("playbackKeys")
        items.values.removeAll { gone.optLong(it.getString("contentKey"), 0L) >= it.getLong("updatedAtMs") }
        listOf("watchedKeys", "unwatchedKeys").forEach { maxInto(state.getJSONObject("watched").getJSONObject(it), body.optJSONObject("watched")?.optJSONObject(it)) }
        state.put("items", JSONArray(items.values)).put("serverRevisionMs", System.currentTimeMillis())
    }

    private fun answer(ex: HttpExchange, code: Int, json: JSONObject) =
        StubHttps.send(ex, code, json.toString().toByteArray(), "application/json")

    companion object {
        const val HOST = "tv-admin.example"
        const val BASE = "/iptv-admin/api/"
    }
}
