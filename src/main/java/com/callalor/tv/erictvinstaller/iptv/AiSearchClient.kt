/*
 * Builds authenticated JSON requests for the account server's AI search proxy and turns the
 * proxy's result object into an AiSearchIntent, with helpers that normalise language codes and
 * content-type labels. The bearer token and the proxy address are both read from the iptv_prefs
 * SharedPreferences, so authenticatedPost yields null until a session or account token is stored
 * there. AiSearchDisplayOrder.canonicalType is the one synonym table that normalizeContentTypes,
 * parseStreamKey and orderedItems all go through, so a label it does not know is dropped or left
 * unranked in each of them. Stream keys are built and parsed in the form "TYPE:id".
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.remote.RemoteConfigPrefs
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The AI search proxy of the account server (ai-search.php, or the address the bootstrap saved):
 * an authenticated JSON POST per query ("interpret" or "recommend"), answered with
 * `{ok, result}` where result is the interpreted [AiSearchIntent].
 */
internal object AiSearchClient {
    /**
     * Media type of every request body built by authenticatedPost; the payload is sent as UTF-8
     * JSON text.
     */
    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * Built on first use and then shared: 10 s to connect and 20 s to read, which bounds how long
     * an interpret call can wait for the proxy's answer.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
    }

    /** Recommendations send the candidates and take longer to answer. */
    val recommendClient: OkHttpClient by lazy {
        // newBuilder copies the base client's configuration and shares its connection pool and
        // dispatcher, so only the read timeout differs (45 s instead of 20 s).
        client.newBuilder().readTimeout(45, TimeUnit.SECONDS).build()
    }

    /**
     * Reduces a locale tag to its primary language: " pt_BR " is trimmed, lowercased to "pt_br"
     * and cut at '-' and then '_', giving "pt". An empty input, or "-" alone, leaves a blank
     * string and falls back to "fr".
     */
    fun normalizeLanguage(language: String): String =
        language.trim().lowercase(Locale.ROOT).substringBefore('-').substringBefore('_').ifBlank { "fr" }

    /**
     * Maps each label to its canonical type and drops unknown labels, keeping the first occurrence
     * of each type: ["film", "movies", "radio", "foo"] becomes ["VOD", "RADIO"].
     */
    fun normalizeContentTypes(types: List<String>): List<String> =
        types.mapNotNull { AiSearchDisplayOrder.canonicalType(it) }.distinct()

    /** The POST to the proxy with the account's bearer token, or null without a signed-in account. */
    fun authenticatedPost(context: Context, payload: JSONObject): Request? {
        val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        // The session token is preferred and the account token is the fallback. Each is trimmed
        // and counts as missing when blank, and with neither present the function returns null
        // before any request is built.
        val token = prefs.getString(RemoteConfigPrefs.KEY_REMOTE_SESSION_TOKEN, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: prefs.getString(RemoteConfigPrefs.KEY_REMOTE_ACCOUNT_TOKEN, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: return null
        // A saved proxy address wins over the default. Request.Builder.url throws
        // IllegalArgumentException when the string is not a valid http or https URL, so a
        // malformed saved value fails here instead of returning null.
        val url = prefs.getString(RemoteConfigPrefs.KEY_REMOTE_AI_SEARCH_URL, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: RemoteConfigPrefs.DEFAULT_AI_SEARCH_URL
        return Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .post(payload.toString().toRequestBody(JSON_MEDIA))
            .build()
    }

    /**
     * Forwards to interpretAiSearch with an empty list and false in the positions between the
     * context and the language. The arguments are reordered, so userMessage comes first there.
     */
    suspend fun interpret(context: Context, userMessage: String, allowedTypeLabels: List<String>, language: String): AiSearchOutcome? =
        interpretAiSearch(userMessage, context, emptyList(), false, language, allowedTypeLabels)

    /**
     * Missing string fields become "" through optString, and missing arrays become empty lists.
     * Season and episode use -1 as the "absent" default, so an explicit 0 is kept. Year needs to
     * be above 0: {"season":0,"year":0} gives season 0 and year null. Confidence defaults to 0.0.
     * An answerItems entry is skipped when it is not an object or when its title is blank.
     */
    fun parseResult(json: JSONObject): AiSearchIntent = AiSearchIntent(
        intent = json.optString("intent"),
        contentTypes = json.optJSONArray("contentTypes").strings(),
        title = json.optString("title"),
        person = json.optString("person"),
        genre = json.optString("genre"),
        season = json.optInt("season", -1).takeIf { it >= 0 },
        episode = json.optInt("episode", -1).takeIf { it >= 0 },
        year = json.optInt("year", 0).takeIf { it > 0 },
        language = json.optString("language"),
        keywords = json.optJSONArray("keywords").strings(),
        cleanQuery = json.optString("cleanQuery"),
        suggestions = json.optJSONArray("suggestions").strings(),
        answer = json.optString("answer"),
        answerItems = (0 until (json.optJSONArray("answerItems")?.length() ?: 0)).mapNotNull { i ->
            val item = json.getJSONArray("answerItems").optJSONObject(i) ?: return@mapNotNull null
            // Only the title is trimmed, because it decides whether the card is kept. Subtitle,
            // reason, content type and stream key are copied exactly as received.
            AppRootAiSearchAnswerItem(
                title = item.optString("title").trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                subtitle = item.optString("subtitle"),
                reason = item.optString("reason"),
                contentType = item.optString("contentType"),
                streamKey = item.optString("streamKey"),
            )
        },
        conclusion = json.optString("conclusion"),
        timeWindow = json.optString("timeWindow"),
        confidence = json.optDouble("confidence", 0.0),
        source = json.optString("source"),
        clarifyQuestion = json.optString("clarifyQuestion"),
        clarifyOptions = json.optJSONArray("clarifyOptions").strings(),
        action = json.optString("action"),
        followUps = json.optJSONArray("followUps").strings(),
    )

    /**
     * Turns an optional JSON array into trimmed, non-blank texts. A missing array gives an empty
     * list, and numbers come back as their text: ["  a ", "", 3] gives ["a", "3"].
     */
    private fun JSONArray?.strings(): List<String> =
        if (this == null) emptyList() else (0 until length()).mapNotNull { optString(it).trim().takeIf { s -> s.isNotBlank() } }
}

/** The content types the AI may answer with, in the proxy's labels. */
internal fun aiSearchTypeLabels(types: List<ContentType>): List<String> = types.map { it.name }

/** Stream keys of the AI answers: "TYPE:id" (LIVE, RADIO, VOD, SERIES). */
internal object AiSearchCandidates {
    /**
     * Inverse of parseStreamKey: ("VOD", 42) becomes "VOD:42".
     */
    fun streamKey(type: String, id: Int): String = "$type:$id"

    fun parseStreamKey(key: String): Pair<String, Int>? {
        // Text before the first ':' must be a type label that canonicalType knows, so "movie:42"
        // is read as VOD. A key with no ':' gives "" here and yields null.
        val type = AiSearchDisplayOrder.canonicalType(key.substringBefore(':', "")) ?: return null
        // The id is the trimmed text after the first ':', so "VOD: 7 " gives 7, while "VOD:abc" or
        // an id beyond Int range gives null.
        val id = key.substringAfter(':', "").trim().toIntOrNull() ?: return null
        return type to id
    }
}

/** Display order of the AI's cards: the type of its first card first, then films, series, channels, radios. */
internal object AiSearchDisplayOrder {
    /**
     * Ranks used by typeRank: VOD 0, SERIES 1, LIVE 2, RADIO 3.
     */
    private val order = listOf("VOD", "SERIES", "LIVE", "RADIO")

    /**
     * Matches after trimming and lowercasing, so " Film " and "TV" are recognised. Any other
     * label, including a blank one, gives null.
     */
    fun canonicalType(label: String): String? = when (label.trim().lowercase(Locale.ROOT)) {
        "vod", "movie", "movies", "film", "films" -> "VOD"
        "series", "serie", "show", "tv_show" -> "SERIES"
        "live", "tv", "channel", "chaine" -> "LIVE"
        "radio" -> "RADIO"
        else -> null
    }

    /**
     * Any type outside the list, including a non-canonical spelling such as "movie", gets rank 4
     * (the list size) and so ranks after all four known types.
     */
    fun typeRank(type: String): Int = order.indexOf(type).let { if (it < 0) order.size else it }

    fun orderedItems(items: List<AppRootAiSearchAnswerItem>, resolvedTypesByKey: Map<String, String?>): List<AppRootAiSearchAnswerItem> {
        // Type of a card, looked up in this order: the caller's resolved type for its stream key,
        // then the type parsed from the stream key, then its own contentType if that is not blank.
        // A key mapped to null in resolvedTypesByKey falls through in the same way as a key that
        // is absent.
        val typeOf = { item: AppRootAiSearchAnswerItem ->
            resolvedTypesByKey[item.streamKey] ?: AiSearchCandidates.parseStreamKey(item.streamKey)?.first ?: item.contentType.takeIf { it.isNotBlank() }
        }
        // The first card's type is canonicalised before it is given to the comparator, so a first
        // card labelled "film" counts as VOD. An empty list gives null here and an empty result.
        val firstType = items.firstOrNull()?.let(typeOf)?.let { canonicalType(it) }
        // sortedWith is a stable sort, so cards that the comparator treats as equal keep the order
        // the AI returned them in.
        return items.sortedWith(AiSearchDisplayOrderComparator(typeOf, firstType))
    }
}
