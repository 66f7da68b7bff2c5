package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * One unit the v2 sync exchanges: the profiles, or one data family. [owns] picks its keys in
 * iptv_prefs; [prefix] names its state in the v2 preferences (base_rev, last_pull_ms, synced, sample,
 * local_ms); [merge] writes a pulled payload into the local one when both changed.
 */
class SyncUnit(
    val name: String,
    val prefix: String,
    val owns: (String) -> Boolean,
    val merge: (JSONObject, JSONObject) -> Unit,
) {
    override fun toString(): String = name
}

/**
 * Profile sync v2 (delta sync against a base revision) on the account server's
 * `profile-sync-v2.php`: GET `?clientId&unit&sinceRev` answers {"rev", "payload"?} (the payload
 * when the unit changed past sinceRev); POST {clientId, unit, baseRev, full, payload} answers
 * {"ok", "rev"}, or 409 with the server's {"rev", "payload"} when baseRev is behind. A payload is
 * {"updatedAtMs", "values": {key: typed entry}}; a delta sends only the keys changed since the last
 * exchange (null for a removed key), a full push (the heartbeat) sends them all.
 */
object ProfileSyncV2Manager {
    private const val TAG = "NovaTV.SyncV2"
    private const val KEY_URL = "iptv_remote_profile_sync_v2_url"
    const val DEFAULT_URL = "https://tv-admin.example/iptv-admin/api/profile-sync-v2.php"
    private const val LOCK_WAIT_MS = 20_000L

    /** The profiles themselves (not which one this device has open); the newer side wins. */
    internal val PROFILES = SyncUnit(
        "profiles", "",
        { key -> key != "active_user_profile_id" && ProfileDataSyncManager.isAllowedProfileSettingsPrefsKey(key) },
        ChooseNewerPayloadRef9(ProfileDataSyncManager),
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cycleMutex = Mutex()
    private var periodicJob: Job? = null
    private var debounceJob: Job? = null
    private var retryJob: Job? = null

    fun mainPrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)

    /** Keys: base_rev, last_pull_ms, last_heartbeat_ms. */
    fun v2Prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("profile_sync_v2", Context.MODE_PRIVATE).also { lastV2Prefs = it }

    /** Never done (0), or at least [intervalMs] ago. */
    fun intervalElapsed(nowMs: Long, lastMs: Long, intervalMs: Long): Boolean = lastMs <= 0L || nowMs - lastMs >= intervalMs

    /** Set by the first v2 prefs use; a local reset clears its state without a context. */
    @Volatile private var lastV2Prefs: SharedPreferences? = null

    /** After a local wipe: no base revision, no pull or heartbeat stamps; the next cycle bootstraps again. */
    fun resetLocalState() {
        lastV2Prefs?.edit()?.clear()?.apply()
    }

    /** An explicit restore is the new base: the next cycle starts again from a first-run bootstrap. */
    fun forceFullResyncAfterExplicitRestore(context: Context) {
        v2Prefs(context).edit().remove("base_rev").remove("last_pull_ms").apply()
    }

    /** The player is in front: a full cycle now, then the periodic one until [onAppBackground]. */
    fun onAppForeground(context: Context) {
        val app = context.applicationContext
        scope.launch { onAppForegroundCycle(app) }
        synchronized(this) {
            if (periodicJob?.isActive != true) periodicJob = scope.launch { onAppForegroundPeriodic(app) }
        }
    }

    fun onAppBackground() {
        synchronized(this) {
            periodicJob?.cancel()
            periodicJob = null
        }
    }

    /** A profile changed here: one push after the debounce (a newer change restarts it). */
    fun notifyProfilesMutated(context: Context) {
        val app = context.applicationContext
        synchronized(this) {
            debounceJob?.cancel()
            debounceJob = scope.launch { notifyProfilesMutatedDebounce(app) }
        }
    }

    private fun retryPushLater(app: Context) {
        synchronized(this) {
            if (retryJob?.isActive == true) return
            retryJob = scope.launch { scheduleRetryPush(app) }
        }
    }

    /** One cycle of the profiles, skipped when the previous one still holds the lock. */
    suspend fun syncCycle(context: Context, allowImmediatePush: Boolean, allowPull: Boolean, forcePull: Boolean = false) {
        val app = context.applicationContext
        cycleMutex.withLockOrSkip(LOCK_WAIT_MS, { waited -> Log.i(TAG, SyncLockWaitPolicy.skippedMessage("cycle profils", waited)) }) {
            syncCycleBody(app, wantPull = allowPull, forcePull = forcePull, wantPush = allowImmediatePush)
        }
    }

    /** No base revision yet: the server's profiles merged into the local ones, then all of them pushed. */
    fun bootstrapFirstRun(context: Context, clientId: String): Boolean =
        pullUnit(context, clientId, PROFILES) != null && pushUnit(context, clientId, PROFILES, full = true) != null

    fun pullDelta(context: Context, clientId: String) {
        pullUnit(context, clientId, PROFILES)
    }

    /** False when the push failed; a failed delta push is tried again 30 s later. */
    fun pushDelta(context: Context, clientId: String, full: Boolean): Boolean {
        val ok = pushUnit(context, clientId, PROFILES, full) != null
        if (!ok && !full) retryPushLater(context.applicationContext)
        return ok
    }

    // --- The exchange of one unit.

    private fun endpoint(context: Context): String =
        mainPrefs(context).getString(KEY_URL, null)?.trim()?.takeIf { it.isNotBlank() } ?: DEFAULT_URL

    private fun call(context: Context, request: Request): Pair<Int, JSONObject>? = runCatching {
        ProfileDataSyncManager.httpClient.newCall(request).execute().use { response ->
            response.code to JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
        }
    }.onFailure { Log.i(TAG, "échange v2 échoué: ${SyncFailureDescriber.describe(it)}") }.getOrNull()

    private fun canonical(values: JSONObject): String =
        values.keys().asSequence().sorted().joinToString(",") { "$it=${values.opt(it)}" }

    private fun synced(v2: SharedPreferences, unit: SyncUnit): JSONObject =
        runCatching { JSONObject(v2.getString(unit.prefix + "synced", null) ?: "{}") }.getOrDefault(JSONObject())

    /** This install's payload of [unit]; its time is the last moment its values were seen to change (0 when empty). */
    internal fun localPayload(context: Context, unit: SyncUnit): JSONObject {
        val values = ProfileDataSyncManager.encodePrefs(mainPrefs(context).all.filterKeys(unit.owns))
        val v2 = v2Prefs(context)
        val sample = canonical(values)
        if (v2.getString(unit.prefix + "sample", null) != sample) {
            v2.edit().putString(unit.prefix + "sample", sample).putLong(unit.prefix + "local_ms", System.currentTimeMillis()).commit()
        }
        val at = if (values.length() == 0) 0L else v2.getLong(unit.prefix + "local_ms", 0L)
        return JSONObject().put("updatedAtMs", at).put("values", values)
    }

    /** What this install removed from [unit] since the last exchange, for the merge to keep out. */
    private fun withRemovals(local: JSONObject, synced: JSONObject): JSONObject {
        val values = local.getJSONObject("values")
        val removed = JSONObject()
        val removedKeys = org.json.JSONArray()
        synced.keys().forEach { key ->
            val mine = values.optJSONObject(key) ?: return@forEach run { removedKeys.put(key) }
            val before = payloadElements(synced.optJSONObject(key)) ?: return@forEach
            val now = payloadElements(mine)?.toSet() ?: return@forEach
            val gone = before.filter { it !in now }
            if (gone.isNotEmpty()) removed.put(key, org.json.JSONArray(gone))
        }
        return local.put("removed", removed).put("removedKeys", removedKeys)
    }

    /** Takes the server's payload of [unit]: as it is when nothing changed here, else merged with the local one. */
    private fun adopt(context: Context, unit: SyncUnit, remote: JSONObject) {
        val v2 = v2Prefs(context)
        val synced = synced(v2, unit)
        val local = localPayload(context, unit)
        val result = if (canonical(local.getJSONObject("values")) == canonical(synced)) {
            remote
        } else {
            withRemovals(local, synced).also { unit.merge(it, remote) }
        }
        val values = result.optJSONObject("values") ?: JSONObject()
        val prefs = mainPrefs(context)
        prefs.edit().apply {
            prefs.all.keys.filter { unit.owns(it) && !values.has(it) }.forEach { remove(it) }
            values.keys().forEach { key ->
                val entry = values.optJSONObject(key)
                if (unit.owns(key) && entry != null) with(ProfileDataSyncManager) { putTyped(key, entry) }
            }
        }.commit()
        v2.edit().putString(unit.prefix + "synced", (remote.optJSONObject("values") ?: JSONObject()).toString())
            .putString(unit.prefix + "sample", canonical(ProfileDataSyncManager.encodePrefs(prefs.all.filterKeys(unit.owns))))
            .putLong(unit.prefix + "local_ms", result.optLong("updatedAtMs", 0L))
            .commit()
    }

    /** Pulls [unit] past its base revision. Null when the server could not be read, else whether local data changed. */
    internal fun pullUnit(context: Context, clientId: String, unit: SyncUnit): Boolean? {
        val v2 = v2Prefs(context)
        val base = v2.getLong(unit.prefix + "base_rev", 0L)
        val url = endpoint(context) + "?clientId=" + URLEncoder.encode(clientId, "UTF-8") + "&unit=" + unit.name + "&sinceRev=" + base
        val (code, answer) = call(context, ProfileDataSyncManager.authenticatedRequestBuilder(context, url).get().build()) ?: return null
        if (code != 200) return null
        val rev = answer.optLong("rev", 0L)
        val remote = answer.optJSONObject("payload")
        val changed = remote != null && rev > base
        if (changed) adopt(context, unit, remote!!)
        v2.edit().putLong(unit.prefix + "base_rev", rev).putLong(unit.prefix + "last_pull_ms", System.currentTimeMillis()).commit()
        return changed
    }

    /**
     * Pushes [unit] (its changes since the last exchange, or all of it when [full]). Null when the
     * push failed, else whether anything was sent. A 409 (the server moved on) adopts the server's
     * payload, merged, and pushes once more.
     */
    internal fun pushUnit(context: Context, clientId: String, unit: SyncUnit, full: Boolean, again: Boolean = true): Boolean? {
        val v2 = v2Prefs(context)
        val local = localPayload(context, unit)
        val values = local.getJSONObject("values")
        val synced = synced(v2, unit)
        val sent = if (full) values else JSONObject().apply {
            values.keys().forEach { key -> if (synced.optJSONObject(key)?.toString() != values.optJSONObject(key)?.toString()) put(key, values.get(key)) }
            synced.keys().forEach { key -> if (!values.has(key)) put(key, JSONObject.NULL) }
        }
        if (!full && sent.length() == 0) return false
        val body = JSONObject().put("clientId", clientId).put("unit", unit.name)
            .put("baseRev", v2.getLong(unit.prefix + "base_rev", 0L)).put("full", full)
            .put("payload", JSONObject().put("updatedAtMs", local.optLong("updatedAtMs", 0L)).put("values", sent))
        val request = ProfileDataSyncManager.authenticatedRequestBuilder(context, endpoint(context))
            .post(body.toString().toRequestBody(ProfileDataSyncManager.JSON_MEDIA)).build()
        val (code, answer) = call(context, request) ?: return null
        if (code == 409 && again) {
            answer.optJSONObject("payload")?.let { adopt(context, unit, it) }
            v2.edit().putLong(unit.prefix + "base_rev", answer.optLong("rev", 0L)).commit()
            return pushUnit(context, clientId, unit, full, again = false)
        }
        if (code != 200 || !answer.optBoolean("ok")) return null
        v2.edit().putLong(unit.prefix + "base_rev", answer.optLong("rev", 0L)).putString(unit.prefix + "synced", values.toString()).commit()
        return true
    }
}
