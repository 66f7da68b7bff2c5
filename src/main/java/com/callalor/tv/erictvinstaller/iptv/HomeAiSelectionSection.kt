/*
 * Builds the home section of the day's AI selection from a server response kept in
 * SharedPreferences. buildSection first asks HomeAiSelectionDayPolicy whether to fetch, giving it
 * the last success and attempt times and their scopes. If so, it records the attempt, posts to the
 * selection URL and stores the body only when the response is ok. currentSnapshot then parses the
 * stored body and keeps it only for the current scope, a non-empty title and a current Paris day.
 * matchedStreams looks each proposed title up in the catalogue, and cachedSelectionStreams reuses
 * that same stored snapshot.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import com.callalor.tv.erictvinstaller.iptv.remote.RemoteConfigPrefs
import java.util.Locale
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sélection IA du jour de l'accueil (section "ai_selection") : la liste du jour que le serveur de
 * sélection du compte (ai-selection.php, jeton du compte) renvoie, au plus une demande par
 * [HomeAiSelectionDayPolicy], gardée par portée ([AiCacheScope] : client et playlist) ; seuls ses
 * titres trouvés au catalogue forment la section, datée du jour de Paris.
 */
internal object HomeAiSelectionSection {
    const val KEY = "ai_selection"
    private const val PREF_SNAPSHOT = "home_ai_selection_snapshot_v1"
    private const val PREF_SUCCESS_MS = "home_ai_selection_success_ms"
    private const val PREF_SUCCESS_SCOPE = "home_ai_selection_success_scope"
    private const val PREF_ATTEMPT_MS = "home_ai_selection_attempt_ms"
    private const val PREF_ATTEMPT_SCOPE = "home_ai_selection_attempt_scope"
    private const val LIMIT = 20
    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * The scope is the one saved with the last success, not a value read from the response body.
     */
    private class Snapshot(val scope: String, val dateParis: String, val title: String, val items: List<JSONObject>)

    /**
     * Both ids are empty when unset; changing either one gives a new scope, and currentSnapshot
     * then drops the stored body.
     */
    private fun scope(prefs: SharedPreferences): String = AiCacheScope.value(
        prefs.getString(RemoteConfigPrefs.KEY_REMOTE_CLIENT_ID, null).orEmpty(),
        prefs.getString("xtream_active_profile_id", null).orEmpty(),
    )

    suspend fun buildSection(prefs: SharedPreferences, catalogDao: IptvDao): HomeSection? {
        val scope = scope(prefs)
        val now = System.currentTimeMillis()
        if (HomeAiSelectionDayPolicy.shouldFetch(
                now, scope,
                prefs.getLong(PREF_SUCCESS_MS, 0L), prefs.getString(PREF_SUCCESS_SCOPE, null),
                prefs.getLong(PREF_ATTEMPT_MS, 0L), prefs.getString(PREF_ATTEMPT_SCOPE, null),
            )
        ) {
            // Saved before the request, so a failed or cancelled fetch still counts as an attempt
            // at the next shouldFetch.
            prefs.edit().putLong(PREF_ATTEMPT_MS, now).putString(PREF_ATTEMPT_SCOPE, scope).apply()
            // Un échec garde la liste d'avant ; l'annulation passe.
            try {
                fetch(prefs, scope)?.let { body ->
                    prefs.edit().putString(PREF_SNAPSHOT, body).putLong(PREF_SUCCESS_MS, now)
                        .putString(PREF_SUCCESS_SCOPE, scope).apply()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
        // Runs whether or not a fetch happened: the body of an earlier success is used until its
        // day or scope no longer matches.
        val snapshot = currentSnapshot(prefs) ?: return null
        val entries = matchedStreams(catalogDao, snapshot).map { (kind, stream) ->
            HomeEntry(
                kind = kind,
                id = stream.id,
                title = stream.name,
                posterUrl = (stream.icon ?: stream.cover)?.trim()?.takeIf { it.isNotEmpty() },
                rating = stream.rating?.trim()?.takeIf { it.isNotEmpty() },
                addedAtMs = stream.serverAddedAtMs ?: 0L,
                serverModifiedAtMs = stream.serverModifiedAtMs,
                categoryId = stream.categoryId,
            )
        }
        // A selection with no title found in the catalogue yields no section at all, not an empty
        // one.
        if (entries.isEmpty()) return null
        return HomeSection(KEY, snapshot.title, entries, effectiveDateParis = snapshot.dateParis)
    }

    /** Retire une section "ai_selection" qui n'est plus celle du jour de Paris. */
    fun filterCachedSections(prefs: SharedPreferences, sections: List<HomeSection>): List<HomeSection> =
        sections.filter { it.key != KEY || HomeAiSelectionDayPolicy.isCurrent(it.effectiveDateParis) }

    /** Les titres de la sélection du jour trouvés au catalogue (graine de la recherche IA). */
    suspend fun cachedSelectionStreams(prefs: SharedPreferences, dao: IptvDao): List<StreamEntity> =
        currentSnapshot(prefs)?.let { snapshot -> matchedStreams(dao, snapshot).map { it.second } }.orEmpty()

    private fun currentSnapshot(prefs: SharedPreferences): Snapshot? {
        // A missing or blank body, text that is not JSON, or a body without a "result" object all
        // give null.
        val raw = prefs.getString(PREF_SNAPSHOT, null)?.takeIf { it.isNotBlank() } ?: return null
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val result = json.optJSONObject("result") ?: return null
        val snapshot = Snapshot(
            prefs.getString(PREF_SUCCESS_SCOPE, null).orEmpty(),
            result.optString("dateParis"),
            result.optString("title").trim(),
            result.optJSONArray("items")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty(),
        )
        // All three checks must pass: a body saved under another client or playlist, one with a
        // blank title, or one dated a previous Paris day is ignored.
        return snapshot.takeIf { it.scope == scope(prefs) && it.title.isNotEmpty() && HomeAiSelectionDayPolicy.isCurrent(it.dateParis) }
    }

    /** POST {action, dateParis, language} ; le corps JSON d'une réponse {ok: true}, sinon null. */
    private suspend fun fetch(prefs: SharedPreferences, scope: String): String? {
        // The session token comes first and the account token is the fallback; with neither, no
        // request is sent.
        val token = prefs.getString(RemoteConfigPrefs.KEY_REMOTE_SESSION_TOKEN, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: prefs.getString(RemoteConfigPrefs.KEY_REMOTE_ACCOUNT_TOKEN, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: return null
        val url = prefs.getString(RemoteConfigPrefs.KEY_REMOTE_AI_SELECTION_URL, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: RemoteConfigPrefs.DEFAULT_AI_SELECTION_URL
        val payload = JSONObject().put("action", "selection").put("scope", scope)
            .put("dateParis", HomeAiSelectionDayPolicy.dayKey()).put("language", "fr")
        val request = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .post(payload.toString().toRequestBody(JSON_MEDIA))
            .build()
        val response = AiSearchClient.client.newCall(request).awaitAiResponse(AiHttpSafety.SNAPSHOT_MAX_BYTES)
        val body = response.body ?: return null
        // A body that is not JSON makes JSONObject throw, and buildSection's catch then keeps the
        // previous snapshot.
        if (!response.isSuccessful || !JSONObject(body).optBoolean("ok")) return null
        return body
    }

    /** Chaque titre proposé ({title, year?, contentType}) cherché au catalogue par nom sans accents (et année). */
    private suspend fun matchedStreams(dao: IptvDao, snapshot: Snapshot): List<Pair<HomeEntryKind, StreamEntity>> =
        snapshot.items.mapNotNull { item ->
            val type = AiSearchDisplayOrder.canonicalType(item.optString("contentType")) ?: return@mapNotNull null
            val kind = HomeEntryKind.valueOf(type)
            val raw = item.optString("title").trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val title = normalizeForSearch(raw)
            val year = item.optString("year").trim()
            // The DAO search uses the raw lower-cased title, and the result is confirmed on
            // accent-free names. A name whose part before the last " (" equals the title also
            // matches. A given year must equal the stream's year field or appear as "(year)" at
            // the end of the name.
            dao.searchStreamsByName(type, raw.lowercase(Locale.ROOT), LIMIT).firstOrNull { stream ->
                val name = normalizeForSearch(stream.name.trim())
                (name == title || name.substringBeforeLast(" (") == title) &&
                    (year.isEmpty() || stream.year?.trim() == year || name.endsWith("($year)"))
            }?.let { kind to it }
        }.distinctBy { it.second.type to it.second.id }.take(LIMIT)
}
